/*
 * Dialog shown for a passed parking waypoint that lets the user report its situation. Each of the
 * four buttons maps to a PreparkSituation, increments a statistics counter and POSTs a JSON report
 * before the dialog closes. If no button is pressed within twenty seconds, or the back key is
 * released, the dialog closes without sending a report. The instance is retained across
 * configuration changes, and onDestroyView clears the dismiss listener so the retained dialog
 * survives its view being rebuilt.
 */
package de.velravik.maptrip;

import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.http.DownloadTask;
import de.velravik.maptrip.apihelper.NavigationData;
import de.velravik.maptrip.apihelper.UserAttributeHelper;
import de.velravik.maptrip.enums.PreparkSituation;
import de.velravik.maptrip.statistics.MaptripStatisticsManager;
import de.velravik.maptrip.statistics.MaptripStatsType;
import de.velravik.maptripapplib.R;
import de.velravik.util.Statistics;
import de.velravik.util.TimeoutHandler;
import de.velravik.util.TimeoutHandlerListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Popup that appears when the user arrives at a parking, for voting for the situation
 */
public class PreparkReportFragment extends DialogFragment  {

	 /**
	  * Milliseconds, so 20000 means twenty seconds.
	  */
	 private final int TIMEOUT_BEFORE_DEFAULT_ACTION = 20000;
	 private TimeoutHandler delayBeforeDefaultActionTimeout = null;
     /**
      * Null when the default constructor is used; then no name is shown and no report is sent.
      */
     private Waypoint passedWaypoint;

    public PreparkReportFragment(){
    }

    public PreparkReportFragment(Waypoint wpt)
    {
        this.passedWaypoint = wpt;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // dialog without title
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_CustomDialogTransparent);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.preparkreport_view, container, false);
	}

    /**
     * getView() is null outside the window between onViewCreated and onDestroyView, so calls made
     * outside it fail.
     */
    private View findViewById(int id) {
    	return getView().findViewById(id);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClicked(v.getId());
            }
        };

        // All four buttons share one listener, and onButtonClicked tells them apart by view id.
        findViewById(R.id.prepark_report_btn_free).setOnClickListener(clickListener);
        findViewById(R.id.prepark_report_btn_filling).setOnClickListener(clickListener);
        findViewById(R.id.prepark_report_btn_official).setOnClickListener(clickListener);
        findViewById(R.id.prepark_report_btn_full).setOnClickListener(clickListener);

        // popup will get dismissed on backkey
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Acts on any action other than ACTION_DOWN, so a single press dismisses once and
                // the down event is left unhandled.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_DOWN) {
                    handled = true;
                    dismiss();
                }
                return handled;
            }
       });


        // This path closes the dialog without a report; the timer is not stopped when a button is
        // pressed.
        delayBeforeDefaultActionTimeout = new TimeoutHandler(new TimeoutHandlerListener() {
            @Override
            public void timeout() {
                dismissDialog();
            }
        });
        if (delayBeforeDefaultActionTimeout != null) {
            delayBeforeDefaultActionTimeout.start(TIMEOUT_BEFORE_DEFAULT_ACTION);
        }

        TextView title = (TextView)findViewById(R.id.title);
        if (title != null) {
            title.setText(title.getText());
        }

        TextView parkingLot = (TextView)findViewById(R.id.parking_lot_name);
        if (parkingLot != null && this.passedWaypoint != null) {
            parkingLot.setText(this.passedWaypoint.getName());
        }
    }

	@Override
	public void onResume() {
		// Reports this dialog as the active screen to the statistics tracker each time it resumes.
		Statistics.Instance().trackActivity("PreparkReport");
		super.onResume();
	}

	@Override
    public void onStop() {
  	    Statistics.Instance().onStop();
  	    super.onStop();
    }

	/**
	 * Any exception thrown by dismiss is ignored, so both the timer and the button path can call
	 * this.
	 */
	private void dismissDialog() {
        try {
            this.dismiss();
        } catch (Exception e) {}
	}

    public void onButtonClicked(int id) {
        // An unrecognised id leaves UNKNOWN, which is still sent as the situation.
        PreparkSituation situation = PreparkSituation.UNKNOWN;
        if (id == R.id.prepark_report_btn_free) {
            situation = PreparkSituation.FREE;
        } else if (id == R.id.prepark_report_btn_filling) {
            situation = PreparkSituation.FILLING;
        } else if (id == R.id.prepark_report_btn_official) {
            situation = PreparkSituation.OFFICIAL_PLACES_OCCUPIED;
        } else if (id == R.id.prepark_report_btn_full) {
            situation = PreparkSituation.FULL;
        }

        // statistics
        MaptripStatisticsManager.Instance().inc(MaptripStatsType.PREPARK_REPORT, 1);

        // The counter above is incremented even without a waypoint; only sending the report
        // depends on it.
        if (this.passedWaypoint != null) {
            sendReport(situation);
        }

        dismissDialog();
    }

    private void sendReport(final PreparkSituation situation) {
    	// The same ID attribute goes into the JSON body and the URL query.
    	String id = UserAttributeHelper.getString(this.passedWaypoint, "ID");

    	JSONObject data = new JSONObject();
    	// A JSONException is ignored, so any fields added before it are still sent.
    	try {
			data.put("parkingId", id);
			data.put("parkingSituation", situation.toString());
			data.put("clientId", "YOUR_CLIENT_ID");
			data.put("reporterId", ApiHelper.Instance().getDeviceId());

			Location reportLocation = NavigationData.getLocation();
			JSONObject location = new JSONObject();
			location.put("longitude", reportLocation.getLongitude());
			location.put("latitude", reportLocation.getLatitude());
			data.put("location", location);
		} catch (JSONException e1) {
		}

		// The URL is the server_prepark string resource with "&parkingId=" and the id appended;
		// for id 42 it ends in "&parkingId=42", so the resource must already hold a query part.
		StringBuffer buf = new StringBuffer();
    	buf.append(getString(R.string.server_prepark));
    	buf.append("&parkingId=" + id);

    	// The body is the JSON text encoded with the platform default charset by getBytes().
    	String postdata = data.toString();
    	DownloadTask dl = new DownloadTask(null);
 		dl.addHeader("api_key", "YOUR_API_KEY");
    	dl.sendPostRaw(null, buf.toString(), postdata.getBytes());
    }

    @Override
    public void onDestroyView() {
        // a retained dialog must not be dismissed when its view is destroyed
        if (getDialog() != null && getRetainInstance())
            getDialog().setOnDismissListener(null);

        super.onDestroyView();
    }


};
