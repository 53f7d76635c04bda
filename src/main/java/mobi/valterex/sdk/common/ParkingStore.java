/*
 * Holds the changing state of one trip, from the vacate to the recorded parking event, as the
 * single instance behind ParkingState and SdkController; all its methods lock on it.
 * setParkingVacated(true) starts a trip and clears the trip fields. Activity results pass through
 * mapActivityType, which also stamps when driving stopped. recordEvent ends the trip and carries
 * the ending point over as the next starting point. The counters for device usage checks and the
 * geofence and search flags live here and are reset at each vacate.
 */
package mobi.valterex.sdk.common;

import android.location.Location;

import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;

import unnamed.ParkingCluster;

/**
 * State of the parking detection: a trip runs from the vacate (the vehicle leaves its parking) to
 * the parking confirmation. Activity recognition results, location fixes and checks of the
 * detection services are recorded here.
 */
public class ParkingStore extends ParkingState {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final ParkingStore instance = new ParkingStore();

    /**
     * -1 until the first recognised result, so the first result always counts as a change.
     */
    private int lastActivity = -1;
    private long lastStopTime;
    private boolean active;
    private boolean geofenceBreached;
    private String lastEvent;

    private ParkingStore() {
    }

    public static ParkingStore getInstance() {
        return instance;
    }

    /**
     * Maps an activity recognition result to IN_VEHICLE, ON_FOOT or STILL and records it. During a
     * trip only a change of activity counts; while parked every result does.
     *
     * @return the mapped {@link DetectedActivity} type, or -1 if the result is to be ignored
     */
    public synchronized int mapActivityType(int detectedActivityType) {
        int mapped;
        switch (detectedActivityType) {
            case DetectedActivity.IN_VEHICLE:
                mapped = DetectedActivity.IN_VEHICLE;
                break;
            case DetectedActivity.ON_FOOT:
            case DetectedActivity.WALKING:
            case DetectedActivity.RUNNING:
                mapped = DetectedActivity.ON_FOOT;
                break;
            case DetectedActivity.STILL:
                mapped = DetectedActivity.STILL;
                break;
            default:
                // Other types, such as tilting or unknown, return -1 without touching lastActivity
                // or lastStopTime.
                return -1;
        }

        // During a trip, two STILL results in a row return STILL and then -1; while parked, the
        // second STILL is returned again.
        if (vacated && mapped == lastActivity)
            return -1;

        // A change away from driving, e.g. IN_VEHICLE followed by WALKING mapped to ON_FOOT,
        // stamps lastStopTime with the current time.
        if (lastActivity == DetectedActivity.IN_VEHICLE && mapped != DetectedActivity.IN_VEHICLE)
            lastStopTime = System.currentTimeMillis();
        lastActivity = mapped;
        return mapped;
    }

    /**
     * @return {@code true} during a trip, from the vacate to the parking confirmation
     */
    public synchronized boolean isStopped() {
        return vacated;
    }

    /**
     * @return {@code true} while the last activity was driving
     */
    public synchronized boolean isMoving() {
        return lastActivity == DetectedActivity.IN_VEHICLE;
    }

    /**
     * Starts a trip (the parking was left) or ends it.
     */
    public synchronized void setParkingVacated(boolean vacated) {
        this.vacated = vacated;
        // Only the start of a trip resets anything; passing false clears the flag and leaves the
        // times, points and counters as they were.
        if (vacated) {
            vacatedTime = System.currentTimeMillis();
            endingPoint = null;
            searchStartTime = 0;
            orientationChecks = 0;
            tiltCount = 0;
            geofenceBreached = false;
            // The car prediction of the previous trip is cleared together with the fields above.
            DetectionState.getInstance().setCarPrediction(false);
        }
    }

    public synchronized void setVacatedDetected(boolean vacatedDetected) {
        this.active = vacatedDetected;
    }

    /**
     * @return {@code true} while a detected vacate has not yet ended in a parking
     */
    public synchronized boolean isActive() {
        return active;
    }

    public synchronized void setVacatedTime(long vacatedTime) {
        this.vacatedTime = vacatedTime;
    }

    public synchronized long getLastStopTime() {
        return lastStopTime;
    }

    public synchronized void setStartingPoint(Location location) {
        startingPoint = location;
    }

    public synchronized void setEndingPoint(Location location) {
        endingPoint = location;
    }

    public synchronized boolean isEndingPointSet() {
        return endingPoint != null;
    }

    public Location getParkingLocation() {
        return getEndLocation();
    }

    /**
     * @return {@code true} while there is no trip to search parking for
     */
    public synchronized boolean isSearchPending() {
        return !vacated;
    }

    /**
     * @return {@code true} once a search for parking was reported in this trip
     */
    public synchronized boolean isSearchRunning() {
        return searchStartTime > 0;
    }

    public synchronized void setSearchStartTime(long searchStartTime) {
        this.searchStartTime = searchStartTime;
    }

    @SuppressWarnings("unchecked")
    public synchronized void setStoredClusters(ArrayList clusters) {
        // The given list itself is stored, not a copy; a list holding other element types fails
        // only when an element is read as a ParkingCluster.
        zones = (ArrayList<ParkingCluster>) clusters;
    }

    public synchronized void markGeofenceBreached() {
        geofenceBreached = true;
    }

    public synchronized void markOrientationChecked() {
        orientationChecks++;
    }

    public synchronized void markTiltDetected() {
        tiltCount++;
    }

    /**
     * Records the event that closes a trip and ends the trip: the parked vehicle's place becomes
     * the starting point of the next one.
     */
    public synchronized void recordEvent(String event) {
        lastEvent = event;
        lastEventTime = System.currentTimeMillis();
        // vacated and active are both cleared, so afterwards getState reports parked and isActive
        // is false.
        vacated = false;
        active = false;
        // Without an ending point, the previous starting point is kept.
        if (endingPoint != null)
            startingPoint = endingPoint;
        endingPoint = null;
    }

    @Override
    public synchronized String toString() {
        return "ParkingStore [state=" + getState() + ", active=" + active + ", lastActivity=" + lastActivity
                + ", start=" + startingPoint + ", end=" + endingPoint + ", vacatedTime=" + vacatedTime
                + ", lastStopTime=" + lastStopTime + ", geofenceBreached=" + geofenceBreached
                + ", usageChecks=" + tiltCount + "/" + orientationChecks
                + ", lastEvent=" + lastEvent + "@" + lastEventTime + "]";
    }
}
