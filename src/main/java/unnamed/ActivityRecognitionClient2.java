/*
 * Registers or removes activity-recognition updates through a Google Play services client,
 * depending on the flag given at construction. connect() lazily builds the client. When the
 * connection comes up, onConnected either requests updates, delivered to a cached PendingIntent
 * aimed at ValterexService, or removes them, and then disconnects. A failed connection reports the
 * error code through ParkingCallbacks, sends a stop event and disables detection modes in
 * SettingsStore. The flag cannot change after construction, so switching between starting and
 * stopping needs a new instance.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;

import mobi.valterex.sdk.ParkingCallbacks;
import mobi.valterex.sdk.SdkController;
import mobi.valterex.sdk.common.EventLogger;
import mobi.valterex.sdk.detection.services.ValterexService;

public class ActivityRecognitionClient2 implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private Context context;
    private boolean startOnConnect;
    private GoogleApiClient apiClient;

    private PendingIntent pendingIntent;

    public ActivityRecognitionClient2(Context context, boolean startOnConnect) {
        this.context = context;
        this.startOnConnect = startOnConnect;
    }

    public void connect() {
        getApiClient().connect();
    }

    /**
     * The interval defaults to 3000 ms and is replaced only in full-precision mode by the stored
     * delay, which is in seconds: a delay of 5 becomes 5000 ms. If reading the settings throws,
     * the default is kept.
     */
    private void requestUpdates() {

        //Interval on which updates are received in milli secs
        long defaultInterval = 3000;
        try {
            //Manual adjustments for Activity Recognition Interval
            if (SettingsStore.getInstance(context).isFullPrecision()) {
                defaultInterval = SettingsStore.getInstance(context).getActivityRecognitionDelay() * 1000L;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        EventLogger.logDebug("Activity Recog. started with " + defaultInterval + " milli secs delay.");

        // Updates target the same PendingIntent that removeUpdates passes, so a later removal
        // matches this request.
        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(apiClient, defaultInterval, getPendingIntent());

        // The connection is held only for this single request.
        if (getApiClient().isConnected())
            getApiClient().disconnect();
    }

    private void removeUpdates() {
        ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(apiClient, getPendingIntent());
        if (getApiClient().isConnected())
            getApiClient().disconnect();
    }

    protected PendingIntent getPendingIntent() {

        // The intent is built once and cached. Request code 104 with the same component and action
        // yields an equal PendingIntent in every instance, so removal from a new instance matches
        // an earlier request.
        if (pendingIntent == null) {
            Intent intent = new Intent(context, ValterexService.class);
            intent.setAction(ValterexService.ACTION_ACTIVITY_RECOGNITION);
            pendingIntent = PendingIntent.getService(context, 104,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        return pendingIntent;
    }

    /**
     * Synchronized so concurrent callers share one client, which reports both connection outcomes
     * back to this object.
     */
    protected synchronized GoogleApiClient getApiClient() {
        if (apiClient == null) {
            apiClient =
                    new GoogleApiClient.Builder(context)
                            .addApi(ActivityRecognition.API)
                            .addConnectionCallbacks(this)
                            .addOnConnectionFailedListener(this)
                            .build();
        }
        return apiClient;
    }


    @Override
    public void onConnected(Bundle bundle) {
        if (startOnConnect) {
            requestUpdates();
        } else {
            removeUpdates();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Any connection failure ends detection: the error is reported, a stop event is sent and
     * detection modes are switched off.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        ParkingCallbacks.getInstance().onActivationFailed(context, connectionResult.getErrorCode());
        SdkController.sendStopEvent(context);
        SettingsStore.getInstance(context).disableDetectionModes();
    }
}
