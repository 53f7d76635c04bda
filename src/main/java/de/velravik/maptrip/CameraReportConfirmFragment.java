/*
 * A dialog that asks the user to confirm or reject a reported speed camera or ice hazard. The
 * caller sets type, speed limit, street and id before showing it, and the text is built from these
 * when the view is created. Yes or No notifies every registered listener and, when an id was set,
 * sends the answer to a server; then the dialog closes. After 20 seconds without an answer it
 * closes with neither. On dismissal a host activity implementing IDialogFragmentListener is told
 * which dialog closed.
 */
package de.velravik.maptrip;

import android.app.Activity;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.velravik.android.api.extension.ApiHelper;
import de.velravik.http.DownloadTask;
import de.velravik.maptrip.apihelper.NavigationData;
import de.velravik.maptrip.enums.BlitzerType;
import de.velravik.maptrip.statistics.MaptripStatisticsManager;
import de.velravik.maptrip.statistics.MaptripStatsType;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.util.Constants;
import de.velravik.util.Statistics;
import de.velravik.util.TimeoutHandler;
import de.velravik.util.TimeoutHandlerListener;

import java.util.Vector;

public class CameraReportConfirmFragment extends AppDialogFragment {

    /**
     * 20000 ms, so the dialog closes on its own after 20 seconds.
     */
    private final int TIMEOUT_BEFORE_DEFAULT_ACTION = 20000;

    private TimeoutHandler delayBeforeDefaultActionTimeout = null;
    /**
     * These defaults are shown when the setters are not called.
     */
    private int selectedSpeedlimit = 70;
    private BlitzerType selectedBlitzerType = BlitzerType.CAMERA_MOBILE;
    private Location reportLocation;
    /**
     * An empty id means no server report is sent. onStop clears it, so a reused instance needs a
     * new id.
     */
    private String blitzerId = "";
    private String blitzerStreet = "";
    /**
     * Set by the button handler before sendReport reads it for the status value.
     */
    private boolean bBlitzerIsConfirmed;

    // Dialog menu interface
    private Activity mActivity;

    @Override
    public int getDialogId() {
        return -1;
    }

    // Zugehoerige Event Listener
    private Vector<ICameraReportConfirmListener> listeners = null;

    /**
     * The list is created here so addListener works before the fragment is attached.
     */
    public CameraReportConfirmFragment()
    {
        super();
        listeners = new Vector<ICameraReportConfirmListener>();
    }

    public void addListener(ICameraReportConfirmListener listener)
    {
        // Null and duplicate listeners are ignored, so each is notified at most once per answer.
        if (listener != null && !listeners.contains(listener))
        {
            listeners.add(listener);
        }
    }

    public void removeListener(ICameraReportConfirmListener listener)
    {
        if (listener != null)
            listeners.remove(listener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.AppTheme_CameraReportConfirm);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept so onDismiss can notify the host activity.
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.camerareport_confirm_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The current location replaces any value given through setLocationInfo before the view
        // existed.
        reportLocation = NavigationData.getLocation();

        int color = ResourceManager.Instance().getActivityBackgroundColorRes();
        View mitte = findViewById(R.id.mitte);
        if(color != -1 && mitte != null)
            mitte.setBackgroundColor(color);

        updateButtons();

        findViewById(R.id.button_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClicked(R.id.button_no);
            }
        });


        findViewById(R.id.button_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClicked(R.id.button_yes);
            }
        });

        // Back closes the dialog on the key-up event and consumes it; the key-down passes through
        // unhandled.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean handled = false;
                if(keyCode == KeyEvent.KEYCODE_BACK) {
                    if(event.getAction() != KeyEvent.ACTION_DOWN){
                        dismiss();
                        handled = true;
                    }
                }
                return handled;
            }
        });

        // Fehlt klick auf ok, schliessen wir, speichen aber nicht ab!
        delayBeforeDefaultActionTimeout = new TimeoutHandler(new TimeoutHandlerListener() {
            @Override
            public void timeout() {
                dismissDialog();
            }
        });

        // Runs from view creation. On timeout the dialog is only dismissed: no listener call and
        // no report.
        delayBeforeDefaultActionTimeout.start(TIMEOUT_BEFORE_DEFAULT_ACTION);
    }

    @Override
    public void onResume()
    {
        Statistics.Instance().trackActivity("CameraReportConfirm");
        super.onResume();
    }

    @Override
    public void onStop(){
        Statistics.Instance().onStop();
        blitzerId = "";
        super.onStop();
    }

    /**
     * Replaces the first "%1" in the question with a quoted summary of street, type and speed. For
     * example, CAMERA_FIXED, 70 and "Main St" give "Main St, <fixed label>, 70 km/h" in quotes.
     * ICE_HAZARD drops the speed, and other types leave only the street part. Without "%1" the
     * text is returned unchanged. streetname must not be null.
     */
    public String buildDescriptionString(BlitzerType blitzerType, int speedlimit, String streetname)
    {
        String originaltext = getResources().getString(R.string.camera_passed_confirm_question);

        StringBuilder basetext = new StringBuilder(originaltext);
        int elinsertionpos = basetext.indexOf("%1");
        if(elinsertionpos >= 0)
        {
            // Wir haben die Stelle gefunden, die wir ersetzen wollen
            // Erzeugen wir uns mal den Rohtext, der in der Config steht
            StringBuilder composedstring = new StringBuilder();

            // Speedstring enthaelt die Geschwindigkeitsangabe ohne Einheit
            String speedstring = new String();
            Integer speedValue = speedlimit;

            // Das andere Feld
            String blitzertypstring = new String();

            switch(blitzerType) {

                case CAMERA_FIXED:
                    blitzertypstring = getResources().getString(R.string.poi_SPEED_CAMERA_FIXED);
                    speedstring = speedValue.toString();
                    break;

                case CAMERA_MOBILE:
                    blitzertypstring = getResources().getString(R.string.poi_SPEED_CAMERA_MOBILE);
                    speedstring = speedValue.toString();
                    break;

                case ICE_HAZARD:
                    blitzertypstring = getResources().getString(R.string.poi_ICE_HAZARD);
                    break;

                default:
                    break;

            }

            // Zusammenbauen!
            composedstring.append("\"");
            // Strassennamen type Strassennamen in die Alert nur wenn vorhanden
            if(streetname.isEmpty() == false)
            {
                composedstring.append(streetname);
                composedstring.append(", ");

            }
            composedstring.append(blitzertypstring);
            if(speedstring.isEmpty() == false)
            {
                composedstring.append(", ");
                composedstring.append(speedstring);
                composedstring.append(" km/h");
            }
            composedstring.append("\"");


            // Exactly the two characters of "%1" are replaced.
            basetext.replace(elinsertionpos, elinsertionpos+2, composedstring.toString());

            originaltext = basetext.toString();
        }
        return originaltext;
    }

    private void updateButtons()
    {
        // Falls back to the title view when the layout has no textView2.
        TextView tv = (TextView)findViewById(R.id.textView2);
        if(tv == null)
            tv = (TextView)findViewById(R.id.title);
        if(tv != null) {
            String text = buildDescriptionString(selectedBlitzerType, selectedSpeedlimit, blitzerStreet);
            tv.setText(text);
        }
    }

    private void dismissDialog()
    {
        // Any exception from dismiss is swallowed, so a late timeout or a second close is ignored.
        try {
            dismiss();
        }catch(Exception ex)
        {

        }
    }

    /**
     * The statistic counts every call, even for an unknown button id.
     */
    public void onButtonClicked(int buttonId)
    {
        // Statistik -->
        MaptripStatisticsManager.Instance().inc(MaptripStatsType.BLITZER_CONFIRM, 1);

        if(buttonId == R.id.button_yes) {
            // Benachrichtige alle Listener ueber die Bestaetigung
            for(ICameraReportConfirmListener listener : listeners)
                listener.onCameraReportConfirmed();
            // The flag is set before sendReport, which reads it for the status value.
            bBlitzerIsConfirmed = true;
            if(!blitzerId.isEmpty()) {
                sendReport();
            }
            dismissDialog();
        }else if(buttonId == R.id.button_no){
            // Benachrichtige alle Listener ueber die Ablehnung
            bBlitzerIsConfirmed = false;
            for(ICameraReportConfirmListener listener : listeners)
                listener.onCameraReportRejected();
            if(!blitzerId.isEmpty()) {
                sendReport();
            }
            dismissDialog();
        }
    }

    public void setBlitzertypInfo(BlitzerType blitzerType)
    {
        selectedBlitzerType = blitzerType;
    }
    public void setSpeedInfo(int speedlimit)
    {
        selectedSpeedlimit = speedlimit;
    }

    public void setLocationInfo(double latitude, double longitude)
    {
        // An empty provider name; reset clears any other fields before the coordinates are set.
        reportLocation = new Location("");
        reportLocation.reset();
        reportLocation.setLatitude(latitude);
        reportLocation.setLongitude(longitude);
    }

    public void setBlitzerId(String blitzerid)
    {
        blitzerId = blitzerid;
    }

    /**
     * Builds a GET address from a server resource string plus id, status 1 or 0 and the device id,
     * then starts the download with no listener, so the result is not read here.
     */
    private void sendReport() {
        StringBuffer buf = new StringBuffer();
        buf.append(getString(R.string.server_blitzer_confirm));
        buf.append("&id="+blitzerId);
        buf.append("&status="+(bBlitzerIsConfirmed?"1":"0"));
        buf.append("&imei="+ ApiHelper.Instance().getDeviceId());

        DownloadTask dl = new DownloadTask(null);
        dl.startDownload(null,buf.toString());
    }

    public void setBlitzerStreetname(String streetname)
    {
        blitzerStreet = streetname;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Only a host implementing IDialogFragmentListener is told, with a fixed camera-confirm
        // dialog constant.
        if(mActivity instanceof IDialogFragmentListener) {
            ((IDialogFragmentListener)mActivity).onDismissDialogFragment(Constants.DIALOG_FRAGMENT_CAMERA_CONFIRM);
        }
    }
}
