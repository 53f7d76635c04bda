/*
 * Collects exit-only geofences with a 50 m radius and registers or removes them with
 * LocationServices over a one-shot Google API connection. Callers fill the list with
 * addLocationGeofence or setGeofences, optionally call markForRemoval, and then call connect().
 * onConnected then either adds the collected geofences or removes everything registered to the
 * shared PendingIntent, and disconnects afterwards. Transitions are delivered to ValterexService
 * under the geofence action. The static sendGeofenceUpdate forwards the latest parking-history
 * point as a location event tagged with the geofence suffix.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

import mobi.valterex.sdk.SdkController;
import mobi.valterex.sdk.common.GeoPoint;
import mobi.valterex.sdk.common.ParkingHistory;
import mobi.valterex.sdk.detection.services.ValterexService;

public class GeofenceManager implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    Context context;
    GoogleApiClient apiClient;

    /**
     * Geofences waiting to be registered on the next connect.
     */
    private ArrayList geofences;

    private boolean removing;

    public GeofenceManager(Context context) {
        this.context = context;
        geofences = new ArrayList<>();
    }

    private void addGeofence(Geofence geofence) {
        geofences.add(geofence);
    }

    /**
     * A null location is ignored. The geofence fires only on exit and never expires.
     */
    public void addLocationGeofence(Location location, String requestId) {
        if (location != null) {
            Geofence geofence = new Geofence.Builder()
                    .setRequestId(requestId)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                    .setCircularRegion(location.getLatitude(), location.getLongitude(), 50f)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .build();
            addGeofence(geofence);
        }
    }


    /**
     * Replaces the whole list, so geofences added earlier with addLocationGeofence are dropped.
     * Each request id is the entry's timestamp as a decimal string, so two entries with the same
     * timestamp share an id.
     */
    public void setGeofences(ArrayList locations) {
        geofences = new ArrayList<>();
        for (TimedLocation l : (ArrayList<TimedLocation>) locations) {
            Geofence geofence = new Geofence.Builder()
                    .setRequestId(String.valueOf(l.getTimestamp()))
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                    .setCircularRegion(l.getLocation().getLatitude(), l.getLocation().getLongitude(), 50f)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .build();
            geofences.add(geofence);
        }
    }


    public void connect() {
        getApiClient().connect();
    }

    protected synchronized GoogleApiClient getApiClient() {
        if (apiClient == null) {
            apiClient =
                    new GoogleApiClient.Builder(context)
                            .addApi(LocationServices.API)
                            .addConnectionCallbacks(this)
                            .addOnConnectionFailedListener(this)
                            .build();
        }
        return apiClient;
    }

    /**
     * A new PendingIntent is built on each call, but request code 105 with the same action makes
     * them equal. This lets removeGeofences reach what addGeofences registered.
     */
    private PendingIntent getPendingIntent() {
        Intent intent = new Intent(context, ValterexService.class);
        intent.setAction(ValterexService.ACTION_GEOFENCE);
        return PendingIntent.getService(context, 105, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }


    @Override
    public void onConnected(Bundle bundle) {
        // markForRemoval must be called before connect to remove instead of add; the flag is
        // never reset.
        if (removing) {
            // Removal by PendingIntent drops every geofence registered with it, not only those in
            // the current list.
            LocationServices.GeofencingApi.removeGeofences(getApiClient(), getPendingIntent());
        } else {
            LocationServices.GeofencingApi.addGeofences(getApiClient(), geofences, getPendingIntent());
        }

        if (getApiClient().isConnected())
            getApiClient().disconnect();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onLocationChanged(Location location) {

    }

    /**
     * Failure is ignored, so nothing is added or removed and the caller is not told.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    public void markForRemoval() {
        this.removing = true;
    }


    /**
     * Nothing is sent when the history has no latest point. Exceptions from the lookup or the send
     * are printed and swallowed.
     */
    public static void sendGeofenceUpdate(Context context) {
        try {
            GeoPoint latest = ParkingHistory.getInstance(context).getLatest();
            if (latest != null)
                SdkController.sendLocationEvent(context, latest.toLocation(), ValterexService.GEOFENCE_SUFFIX_ACTION);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
