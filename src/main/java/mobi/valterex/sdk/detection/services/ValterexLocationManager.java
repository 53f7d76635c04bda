/*
 * Runs a started service that collects high-accuracy fused location fixes for the request named by
 * the intent action: a starting point, an ending point or a continuous parking SEARCH. Every fix
 * goes to the Valterex listener and the shared lastLocation, and while a point request is current
 * it is also stored as that point in ParkingStore. A point request arms a 60-second LocationTask,
 * and the first fix under 15 m accuracy cancels it and calls handleActionTimeout at once. While
 * tracking is enabled and no search is pending, fixes also retune the update interval by speed and
 * feed TripDetector, whose trip start launches the parking search through ParkingCallbacks.
 */
package mobi.valterex.sdk.detection.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

import mobi.valterex.sdk.Valterex;
import mobi.valterex.sdk.common.EventLogger;
import mobi.valterex.sdk.common.GeoPoint;
import mobi.valterex.sdk.common.ParkingHistory;
import mobi.valterex.sdk.common.ParkingStore;
import mobi.valterex.sdk.ParkingCallbacks;
import mobi.valterex.sdk.SdkController;
import unnamed.RecordingState;
import unnamed.SettingsStore;
import unnamed.TripDetector;

public class ValterexLocationManager extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Actions read by onStartCommand; any other non-null action still connects, receives fixes and
     * arms the timeout, but stores no point.
     */
    public static final String STARTING_POINT_ACTION = "STARTING_POINT";
    public static final String ENDING_POINT_ACTION = "ENDING_POINT";
    public static final String SEARCH_ACTION = "SEARCH";
    /**
     * Metres; a fix of 12 m ends a point request early, one of 15 m does not.
     */
    public static final float ACCURACY_THRESHOLD = 15;
    /**
     * Shared by all instances and read by ValterexService through getLastLocation, so it outlives
     * the service.
     */
    private static Location lastLocation;
    /**
     * Set in onStartCommand and cleared in onDestroy; ValterexService reads it to avoid starting a
     * second SEARCH.
     */
    public static boolean active = false;

    private GoogleApiClient apiClient;
    private LocationRequest locationRequest;
    /**
     * Set from each start command and switched from STARTING_POINT to SEARCH by
     * handleActionTimeout; every fix is handled by its current value.
     */
    private String currentAction;
    private Valterex valterex;
    private Context context;
    /**
     * Created only in startTimeout, so it stays null while only SEARCH has been requested;
     * onDestroy checks for that.
     */
    private Handler handler;
    private ParkingStore store;
    private SettingsStore preferences;
    private TripDetector tripDetector;
    /**
     * Category whose interval the request currently uses; it starts as Parking and is compared
     * with each fix's category.
     */
    private SpeedCategory detectionMode;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        valterex = Valterex.getInstance(context);
        store = ParkingStore.getInstance();
        tripDetector = TripDetector.getInstance();
        preferences = SettingsStore.getInstance(context);
        // Must be set before getLocationRequest first reads its interval.
        detectionMode = SpeedCategory.Parking;
    }

    /**
     * type becomes the intent action; while the service runs, a new call reaches the same instance
     * and replaces currentAction.
     */
    public static void startTracking(Context context, String type) {
        Intent intent = new Intent(context, ValterexLocationManager.class);
        intent.setAction(type);
        context.startService(intent);
    }

    public static void stopTracking(Context context) {
        Intent intent = new Intent(context, ValterexLocationManager.class);
        context.stopService(intent);
    }

    protected synchronized GoogleApiClient getApiClient() {
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).build();
        }
        return apiClient;
    }

    /**
     * Built once with the interval of the detectionMode in effect at that time; onLocationChanged
     * later edits this same object.
     */
    protected LocationRequest getLocationRequest() {
        if (locationRequest == null) {
            locationRequest = new LocationRequest();
            locationRequest.setInterval(detectionMode.getMinTimeMs());
            locationRequest.setFastestInterval(detectionMode.getMinTimeMs());
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }
        return locationRequest;
    }

    private void startLocationUpdates() {
        LocationServices.FusedLocationApi.requestLocationUpdates(getApiClient(), getLocationRequest(), this);
    }

    /**
     * Removes updates only if the client is connected; a stop before onConnected still disconnects,
     * so a pending connection does not complete.
     */
    protected void stopLocationUpdates() {
        if (getApiClient().isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(getApiClient(), this);
        }
        getApiClient().disconnect();
    }

    /**
     * START_NOT_STICKY means a killed service is not recreated and runs again only through
     * startTracking. A command without an action still sets active but connects nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        active = true;
        if (intent.getAction() != null) {
            currentAction = intent.getAction();
            getLocationRequest();
            LocationRequest.create();
            getApiClient().connect();
            // Only the point requests get the 60-second timeout; SEARCH runs until stopTracking.
            if (!currentAction.equals(SEARCH_ACTION)) {
                startTimeout();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {

    }

    @Override
    public void onConnected(Bundle connectionHint) {
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onLocationChanged(Location location) {
        try {
            valterex.getListener().newLocationReceived(location);
            // Stored before the per-action steps, so getLastLocation returns this fix even if a
            // later step throws.
            lastLocation = location;
            EventLogger.logLocation(location);

            // Each fix overwrites the stored point, so the point kept is the last one before the
            // request ends.
            if (currentAction.equals(STARTING_POINT_ACTION)) {
                store.setStartingPoint(location);
            } else if (currentAction.equals(ENDING_POINT_ACTION)) {
                store.setEndingPoint(location);
            }

            // An accurate enough fix ends the wait for the requested point early
            if (location.getAccuracy() < ACCURACY_THRESHOLD && !currentAction.equals(SEARCH_ACTION)) {
                // Cancels the pending 60-second timer so the request is not finished a second
                // time.
                handler.removeCallbacksAndMessages(null);
                handleActionTimeout();
            }

            // Adapt the update rate to the current speed and start the parking search
            // once the trip detector reports a trip
            if (SdkController.isTrackingEnabled(this) && !store.isSearchPending()) {
                // Runs on every fix in this branch, so the detector sees the full stream, not only
                // category changes.
                boolean trackStart = tripDetector.checkLocation(location);

                // getSpeed is in metres per second and is scaled by TripDetector.MS_TO_KMH before
                // fromSpeed picks a category.
                SpeedCategory currentDetectionMode = SpeedCategory.fromSpeed(location.getSpeed() * TripDetector.MS_TO_KMH);
                if (detectionMode != currentDetectionMode) {
                    // Requesting again with the same listener replaces the earlier request instead
                    // of adding one, so only the new interval applies.
                    getLocationRequest().setInterval(currentDetectionMode.getMinTimeMs())
                                        .setFastestInterval(currentDetectionMode.getMinTimeMs());
                    LocationServices.FusedLocationApi.requestLocationUpdates(getApiClient(),
                                                                             getLocationRequest(),
                                                                             this);
                    detectionMode = currentDetectionMode;
                }

                // isSearchRunning keeps one trip from starting the search twice, and reset clears
                // the detector for the next trip.
                if (trackStart && !store.isSearchRunning()) {
                    EventLogger.logDebug("SEARCHING for parking " + location.getLatitude() + "," + location.getLongitude());
                    store.setSearchStartTime(System.currentTimeMillis());
                    ParkingCallbacks.getInstance().onLookingForParking(context, location);
                    tripDetector.reset();
                }
            }
        } catch (Exception e) {
            // A failure drops only this fix; later fixes are still handled.
            EventLogger.logException(e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer is removed before disconnecting, so no pending LocationTask runs after the
        // service stops.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        stopLocationUpdates();
        active = false;
    }

    private void startTimeout() {
        try {
            // Each call replaces handler with a new one on the calling thread and posts a
            // LocationTask for this service 60000 ms (one minute) later.
            handler = new Handler();
            handler.postDelayed(new LocationTask(this), 60000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finishes the current request once an accurate fix arrives or the wait times out:
     * - STARTING_POINT switches to SEARCH or stops updates, and may take a nearby recent parking as start.
     * - ENDING_POINT stops updates.
     */
    final void handleActionTimeout() {
        // With tracking enabled the same connection keeps serving as the parking SEARCH; otherwise
        // the client is disconnected.
        if (currentAction.equals(STARTING_POINT_ACTION)) {
            if (SdkController.isTrackingEnabled(this)) {
                EventLogger.logDebug("Request Type from " + STARTING_POINT_ACTION + " to " + SEARCH_ACTION + " ");
                currentAction = SEARCH_ACTION;
            } else {
                EventLogger.logDebug("Location Client Disconnected " + STARTING_POINT_ACTION);
                stopLocationUpdates();
            }

            // The recent parking nearest to the store's last known location becomes the starting
            // point if it is under 1500 m away. For example, parkings 400 m and 2 km away pick the
            // 400 m one, and if all are beyond 1500 m the start stays as it was.
            ArrayList<GeoPoint> recentHistories = ParkingHistory.getInstance(context).getRecent(3);
            if (recentHistories != null) {
                Location currentLocation = store.getLastKnownLocation();

                // Float.MAX_VALUE lets the first distance win; an empty list leaves history null
                // and minDistance above 1500, so no point is set.
                float minDistance = Float.MAX_VALUE;
                GeoPoint history = null;
                for (GeoPoint recentHistory : recentHistories) {
                    float distanceTo = recentHistory.toLocation().distanceTo(currentLocation);
                    if (distanceTo < minDistance) {
                        minDistance = distanceTo;
                        history = recentHistory;
                    }
                }
                if (minDistance < 1500) {
                    store.setStartingPoint(history.toLocation());
                }

                // In full precision ValterexService defers the VACATED event to here, after the
                // start point is settled; it is raised only when a history list was returned.
                if (preferences.isFullPrecision()) {
                    SdkController.onParkingEvent(context, RecordingState.VACATED);
                }
            }
        } else if (currentAction.equals(ENDING_POINT_ACTION)) {
            EventLogger.logDebug("Location Client Disconnected " + ENDING_POINT_ACTION);
            stopLocationUpdates();
            EventLogger.logDebug(store.toString());
        }
    }

    /**
     * Never returns null: before any fix it returns a placeholder with provider "NULL" at latitude
     * and longitude 0, kept until a real fix replaces it.
     */
    public static Location getLastLocation() {
        if (lastLocation == null) {
            lastLocation = new Location("NULL");
            lastLocation.setLatitude(0);
            lastLocation.setLongitude(0);
        }
        return lastLocation;
    }
}
