/*
 * Shares a live Briroto location ticket from navigation through one lazily created helper.
 * startBriroto starts the wrapper, registers this object as platform listener once, stores the
 * destination and shows a time picker. onConfirmed stores the chosen duration, and sendBrirotoNow
 * asks the wrapper for a ticket and shows a progress dialog. The outcome arrives later through
 * eventsOccurred, which dispatches to handlers that keep mActiveBrirotoTicket and
 * mIsBrirotoSending current and open a share chooser for the first invite URL. The add and expire
 * methods act on the cached ticket, falling back to the wrapper's active ticket.
 */
package de.velravik.external.briroto;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.controls.GTimePickerFragment;
import com.briroto.android.core.GArray;

import de.velravik.android.api.Position;
import de.velravik.android.maptripapi.Projection;
import de.velravik.feature.Feature;
import de.velravik.feature.FeatureManager;
import de.velravik.maptrip.CompanionActivity;
import de.velravik.maptrip.MaptripApplication;
import de.velravik.maptrip.MenuActivity;
import de.velravik.maptripapplib.R;

/**
 * One instance receives both the platform and ticket events and the time picker's confirmation, so
 * all Briroto callbacks land here.
 */
public class BrirotoHelper implements GEventListener, GTimePickerFragment.OnConfirmedListener {

    private static final String TAG = "BrirotoHelper";
    /**
     * Set back to null by reset, so the next getInstance builds a new helper whose listener flag
     * is false again.
     */
    private static BrirotoHelper mInstance = null;

    private boolean mHasUnsentBriroto = false;
    /**
     * Guards addListener in startBriroto so repeated starts register this helper on the platform
     * only once.
     */
    private boolean mIsBrirotoListenerRegistered = false;
    /**
     * True from onTicketCreated until expireBriroto or the matching TICKET_EXPIRED event clears
     * it.
     */
    private boolean mIsBrirotoSending = false;

    /**
     * Written by onConfirmed from the picker and read by sendBrirotoNow; it stays 0 until a
     * duration is confirmed.
     */
    private int mDurationMsecForBriroto = 0;
    private double mLatitudeForBriroto = 0.0;
    private double mLongitudeForBriroto = 0.0;
    private double mSecondsToDestForBriroto = 0.0;
    private String mDestinationNameForBriroto;

    private String mSubjectForBriroto = "";

    /**
     * Cached current ticket; the add and expire methods fall back to the wrapper's active ticket
     * when it is null.
     */
    private GTicket mActiveBrirotoTicket = null;

    /**
     * Activity of the last startBriroto call; the progress dialog and the share chooser both use
     * it.
     */
    private FragmentActivity mParentActivity = null;

    private ProgressDialog mProgressDialog = null;

    /**
     * Builds the helper on the first call and returns that same one until reset.
     */
    public static BrirotoHelper getInstance() {
        if (mInstance == null) {
            mInstance = new BrirotoHelper();
        }
        return mInstance;
    }

    public boolean isBrirotoActive(Context context) {
        // Starts the wrapper before asking for the active ticket, for callers that may be earlier
        // than startBriroto.
        BrirotoWrapper.instance().start(context);
        return isBrirotoActive();
    }

    /**
     * True exactly when the wrapper reports a non-null active ticket; the cached field is not
     * consulted.
     */
    public boolean isBrirotoActive() {
        GTicket gt = BrirotoWrapper.instance().getActiveTicket();
        return gt != null ? true : false;
    }

    /**
     * Stops the wrapper and detaches this listener; any exception is swallowed so reset always
     * completes.
     */
    protected void destroy() {
        Log.i(TAG, "destroy");
        try {
            if (BrirotoWrapper.instance().getBriroto() != null) {
                BrirotoWrapper.instance().stop();
                BrirotoWrapper.instance().getBriroto().removeListener(this);
            }
        } catch (Exception e) {
            // ignore any exceptions
        }
    }

    /**
     * destroy runs before the instance is dropped, so the old helper no longer receives platform
     * events.
     */
    public static void reset() {
        if (mInstance != null) {
            mInstance.destroy();
        }
        mInstance = null;
    }

    /**
     * If expire succeeds on a ticket that was active, the reference is kept so onTicketExpired can
     * match it by id and clear it; otherwise it is dropped here. Sending is marked false whenever
     * a ticket was found.
     */
    public void expireBriroto() {
        Log.i(TAG, "expireBriroto");
        if (mActiveBrirotoTicket == null) {
            mActiveBrirotoTicket = BrirotoWrapper.instance().getActiveTicket();
        }
        if (mActiveBrirotoTicket != null) {
            boolean active = mActiveBrirotoTicket.isActive();
            boolean result = mActiveBrirotoTicket.expire();
            if (result && active) {
                //do not reset the ticket here, the TICKET_EXPIRED event resets it
            } else {
                mActiveBrirotoTicket = null;
            }
            mIsBrirotoSending = false;

        }
    }

    public void add15MinsToBriroto() {
        Log.i(TAG, "add15MinsToGlympse");
        if (mActiveBrirotoTicket == null) {
            mActiveBrirotoTicket = BrirotoWrapper.instance().getActiveTicket();
        }
        // With no cached or active ticket nothing is extended; 900000 ms is 15 × 60 × 1000.
        if (mActiveBrirotoTicket != null) {
            //add 15 mins to the expiry time
            mActiveBrirotoTicket.extend(900000);
        }
    }

    public void add30MinsToBriroto() {
        Log.i(TAG, "add30MinsToGlympse");
        if (mActiveBrirotoTicket == null) {
            mActiveBrirotoTicket = BrirotoWrapper.instance().getActiveTicket();
        }
        // 1800000 ms is 30 × 60 × 1000.
        if (mActiveBrirotoTicket != null) {
            //add 30 mins to the expiry time
            mActiveBrirotoTicket.extend(1800000);
        }
    }

    public void add60MinsToBriroto() {
        Log.i(TAG, "add60MinsToGlympse");
        if (mActiveBrirotoTicket == null) {
            mActiveBrirotoTicket = BrirotoWrapper.instance().getActiveTicket();
        }
        // 3600000 ms is 60 × 60 × 1000.
        if (mActiveBrirotoTicket != null) {
            //add 1 hr to the expiry time
            mActiveBrirotoTicket.extend(3600000);
        }
    }

    /**
     * Runs for a fresh TICKET_CREATED and also for each active ticket in the history after a
     * server sync.
     */
    private void onTicketCreated(GTicket ticket) {
        Log.i(TAG, "onTicketCreated");
        mActiveBrirotoTicket = ticket;

        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        Toast.makeText(MaptripApplication.Instance().getApplicationContext(), R.string.briroto_msg_created, Toast.LENGTH_LONG).show();
        mIsBrirotoSending = true;
    }

    private void onTicketCreateFailed() {
        Log.i(TAG, "onTicketCreateFailed");

        // Dismiss errors are swallowed so the failure toast below is still shown.
        try {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception ignorealways) {

        }

        Toast.makeText(MaptripApplication.Instance().getApplicationContext(), R.string.briroto_msg_not_created, Toast.LENGTH_LONG).show();
    }

    /**
     * Only the ticket this helper tracks clears state and shows the toast; expiry of any other
     * ticket is only logged.
     */
    private void onTicketExpired(GTicket ticket) {
        Log.i(TAG, "onTicketExpired");

        // identify that it's the active ticket.
        if (mActiveBrirotoTicket != null && ticket.getId() == mActiveBrirotoTicket.getId()) {
            mIsBrirotoSending = false;
            mActiveBrirotoTicket = null;
            Toast.makeText(MaptripApplication.Instance().getApplicationContext(), R.string.briroto_msg_expired, Toast.LENGTH_LONG).show();
        }
    }

    private void onInviteCreated(GTicket ticket) {
        Log.i(TAG, "onInviteCreated");
        GArray<GInvite> invites = ticket.getInvites();
        // Only the first invite's URL is shared; with no invites nothing happens.
        if (invites.length() > 0) {
            String Url = invites.at(0).getUrl();
            Log.i(TAG, "onInviteCreated len: "+invites.length() +" "+ Url);
            Intent shareintent = new Intent(Intent.ACTION_SEND);
            shareintent.setType("text/plain");
            shareintent.putExtra(Intent.EXTRA_SUBJECT, mSubjectForBriroto);

            // The URL is appended directly to the localized message, with no separator added here.
            String text =  MaptripApplication.Instance().getResources().getString(R.string.briroto_send_message) + Url ;

            shareintent.putExtra(Intent.EXTRA_TEXT, text);

            if (mParentActivity != null) {
                Log.i(TAG, "onInviteCreated share intent mParentActivity");
                // Sharing from the parent activity keeps the chooser in its task; a MenuActivity
                // then leaves its Briroto menu.
                mParentActivity.startActivity(Intent.createChooser(shareintent,
                        CompanionActivity.Instance().getApplicationContext().getResources().getString(R.string.share_briroto)));
                if( mParentActivity instanceof MenuActivity){
                    MenuActivity ma = (MenuActivity) mParentActivity;
                    ma.leaveBrirotoMenu();
                }
            } else {
                // no parent activity, share from the companion activity context
                Log.i(TAG, "onInviteCreated share intent CompanionActivity");
                // FLAG_ACTIVITY_NEW_TASK is needed because an application context, not an
                // activity, starts the chooser.
                CompanionActivity.Instance().getApplicationContext().startActivity(Intent.createChooser(shareintent,
                        CompanionActivity.Instance().getApplicationContext().getResources().getString(R.string.share_briroto))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }

    }

    /**
     * Replaces the cached ticket so later extend and expire calls act on the updated one.
     */
    private void onInviteUpdated(GTicket ticket) {
        mActiveBrirotoTicket = ticket;
    }

    private void sendBrirotoNow() {

        GTicket ticket = null;

        // This fixed subject is also the share subject in onInviteCreated.
        mSubjectForBriroto = "MapTrip Navigation";

        // A destination counts as known only when both coordinates are nonzero; for example lat
        // 48.1, lon 0.0 takes the no-destination branch.
        if (mLatitudeForBriroto != 0.0 && mLongitudeForBriroto != 0.0) {
            Position mercator = Position.createWGS84Position(mLatitudeForBriroto, mLongitudeForBriroto);
            // The stored destination is taken as internal coordinates and converted to WGS84
            // before it is handed to Briroto.
            Position wgs84 = Projection.internalCoordinatesToWGS84(mercator);
            ticket = BrirotoWrapper.instance().createBriroto(mDurationMsecForBriroto, mSubjectForBriroto,
                    wgs84.getLatitude(),
                    wgs84.getLongitude(),
                    mDestinationNameForBriroto);
        } else {
            // destination lat/lng unknown.
            ticket = BrirotoWrapper.instance().createBriroto(mDurationMsecForBriroto, mSubjectForBriroto,
                    0.0,
                    0.0,
                    "No destination.");
        }

        // A null ticket means the wrapper could not create one, so the failure path runs at once
        // instead of waiting for an event.
        if (ticket == null) {
            Log.e(TAG, "sendBrirotoNow ticket null");
            onTicketCreateFailed();
        } else {
            // mParentActivity is set by startBriroto, which always runs before onConfirmed leads
            // here.
            mProgressDialog = new ProgressDialog(mParentActivity);
            mProgressDialog.setMessage(mParentActivity.getString(R.string.please_wait));
            mProgressDialog.setIndeterminate(true);

            try {
                mProgressDialog.show();
            } catch (Exception ignored) {
            }


            // the ticket is taken over in the TICKET_CREATED event, which also closes the dialog
        }
    }

    /**
     * Platform events go through an else-if chain, so when several bits arrive together only the
     * first matching one, in this order, is handled.
     */
    @Override
    public void eventsOccurred(GBriroto briroto, int listener, int events, Object obj) {
        Log.i(TAG, "eventsOccurred " + events);

        if (BrirotoEvents.LISTENER_PLATFORM == listener ) // platform listener
        {
            if ((BrirotoEvents.PLATFORM_TICKET_ADDED & events) != 0) { // PLATFORM_TICKET_ADDED
                Log.i(TAG, "eventsOccurred PLATFORM_TICKET_ADDED");
                GTicket ticket = (GTicket) obj;
                // Registering on each added ticket routes that ticket's events back here under
                // LISTENER_TICKET.
                ticket.addListener(this);
            } else if ((BrirotoEvents.PLATFORM_TICKET_REMOVED & events) != 0) { // PLATFORM_TICKET_REMOVED
                Log.i(TAG, "eventsOccurred PLATFORM_TICKET_REMOVED");
                GTicket ticket = (GTicket) obj;
                ticket.removeListener(this);
            } else if ((events & BrirotoEvents.PLATFORM_STOPPED) != 0) { // PLATFORM_STOPPED
                Log.i(TAG, "eventsOccurred PLATFORM_STOPPED");
                BrirotoWrapper.instance().clear();
            } else if ((events & BrirotoEvents.PLATFORM_SYNCED_WITH_SERVER) != 0) { // PLATFORM_SYNCED_WITH_SERVER
                Log.i(TAG, "eventsOccurred PLATFORM_SYNCED_WITH_SERVER");
                // Each active ticket goes through onTicketCreated, so the last active one iterated
                // becomes the cached ticket and a toast is shown for each.
                GArray<GTicket> arr = BrirotoWrapper.instance().getBriroto().getHistoryManager().getTickets();
                for (GTicket ticket : arr) {
                    if (ticket.isActive()) {
                        onTicketCreated(ticket);
                    }
                }
            }
        } else if (BrirotoEvents.LISTENER_TICKET == listener) { // ticket listener
            // This mask is tested apart from the chain below, so a failure bit and a created or
            // invite bit in one call are both handled.
            if ((0x110000 & events) != 0) { // TICKET_FAILED | TICKET_INVITE_FAILED
                Log.i(TAG, "eventsOccurred TICKET_FAILED TICKET_INVITE_FAILED");
                onTicketCreateFailed();
            }

            // Only one of created, invite created, invite updated and expired is handled per call,
            // in this order; TICKET_CREATED together with TICKET_EXPIRED runs only
            // onTicketCreated.
            if ((events & BrirotoEvents.TICKET_CREATED) != 0) { // TICKET_CREATED
                Log.i(TAG, "eventsOccurred TICKET_CREATED");
                onTicketCreated((GTicket) obj);
            } else if ((events & BrirotoEvents.TICKET_INVITE_CREATED) != 0) { // TICKET_INVITE_CREATED
                Log.i(TAG, "eventsOccurred TICKET_INVITE_CREATED");
                onInviteCreated((GTicket) obj);
            } else if ((events & BrirotoEvents.TICKET_INVITE_UPDATED) != 0) { // TICKET_INVITE_UPDATED
                Log.i(TAG, "eventsOccurred TICKET_INVITE_UPDATED");
                onInviteUpdated((GTicket) obj);
            } else if ((events & BrirotoEvents.TICKET_EXPIRED) != 0) { // TICKET_EXPIRED
                Log.i(TAG, "eventsOccurred TICKET_EXPIRED");
                onTicketExpired((GTicket) obj);
            }
        }
    }

    /**
     * Does nothing unless the BRIROTO feature is present; the wrapper is started before getBriroto
     * is used to add the listener.
     */
    public void startBriroto(FragmentActivity activity, double dest_lat, double dest_lon, String dest_name, double seconds_to_dest) {

        if (FeatureManager.Instance().hasFeature(Feature.BRIROTO)) {

            Log.i(TAG, "startBriroto");
            BrirotoWrapper.instance().start(activity);
            if (!mIsBrirotoListenerRegistered) {
                BrirotoWrapper.instance().getBriroto().addListener(this);
                mIsBrirotoListenerRegistered = true;

            }

            //set this everytime, it changes.
            mLongitudeForBriroto = dest_lon;
            // Destination values are overwritten on every call, so sendBrirotoNow uses the latest
            // request.
            mLatitudeForBriroto = dest_lat;
            mDestinationNameForBriroto = dest_name;
            mSecondsToDestForBriroto = seconds_to_dest;
            // Kept for sendBrirotoNow, which builds its progress dialog on this activity, and for
            // the chooser in onInviteCreated.
            mParentActivity = activity;

            // lets get a duration

            GTimePickerFragment gtpf = new GTimePickerFragment();
            // The picker calls onConfirmed, which sends the Briroto with the chosen duration.
            gtpf.setDismissOnConfirm(true);
            // The confirmation comes back to this helper's onConfirmed.
            gtpf.setOnConfirmedListener(this);
            gtpf.show(activity.getSupportFragmentManager(), "time_picker");
        }

    }


    @Override
    public void onConfirmed(GTimePickerFragment timePickerFragment) {
        Log.i(TAG, "onConfirmed");
        // The duration from the picker is stored before sending, since sendBrirotoNow reads it
        // from the field.
        mDurationMsecForBriroto = timePickerFragment.getDuration();
        sendBrirotoNow();
        // Dismissed only after sendBrirotoNow has requested the ticket and shown the progress
        // dialog.
        timePickerFragment.dismiss();
    }
}
