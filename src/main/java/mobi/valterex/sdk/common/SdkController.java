/*
 * Base of the ParkingState and ParkingStore chain. It holds the trip summary fields that
 * ParkingStore writes: start and end points, vacate time, parking zones and the usage check
 * counters. Its read methods are synchronized on the one shared instance and fall back to the last
 * known location when a point is missing.
 */
package mobi.valterex.sdk.common;

import android.location.Location;

import java.util.ArrayList;

import mobi.valterex.sdk.detection.services.ValterexLocationManager;
import unnamed.ParkingCluster;

/**
 * Parking zones and the summary of the current trip, as the trip detector and the trip rules read
 * them. Its one instance is the {@link ParkingStore}.
 */
public class SdkController {

    /** A search for parking reported less than this long ago is not reported again. */
    private static final long ZONE_REPEAT_MS = 10 * 60 * 1000L;

    protected Location startingPoint;
    protected Location endingPoint;
    protected long vacatedTime;
    /**
     * null until setStoredClusters is called.
     */
    protected ArrayList<ParkingCluster> zones;
    private long lastZoneTime;
    protected int orientationChecks;
    protected int tiltCount;

    protected SdkController() {
    }

    public static SdkController getInstance() {
        return ParkingStore.getInstance();
    }

    /**
     * @return {@code true} if a search for parking was reported in the last ten minutes
     */
    public synchronized boolean isZoneStale() {
        // lastZoneTime starts at zero, so before any report the difference is huge and this is
        // false. Set at T, it is true at T plus 5 minutes (300000 < 600000) and false from T plus
        // 10 minutes.
        return System.currentTimeMillis() - lastZoneTime < ZONE_REPEAT_MS;
    }

    public synchronized void setLastZoneTime(long lastZoneTime) {
        this.lastZoneTime = lastZoneTime;
    }

    /**
     * @return the parking zones built from the parking history, or {@code null} before any
     */
    public synchronized ArrayList<ParkingCluster> getZones() {
        return zones;
    }

    /**
     * @return {@code true} if the server predicted that the trip was not made by car
     */
    public boolean isResetPending() {
        return DetectionState.getInstance().isNonCarPredicted();
    }

    /**
     * Never {@code null}: without a fix the last location seen by the SDK.
     */
    public Location getLastKnownLocation() {
        return ValterexLocationManager.getLastLocation();
    }

    /**
     * Where the trip started; the last known location if no starting point was seen.
     */
    public synchronized Location getStartLocation() {
        return startingPoint != null ? startingPoint : getLastKnownLocation();
    }

    /**
     * Where the trip ended; the last known location if no ending point was seen.
     */
    public synchronized Location getEndLocation() {
        return endingPoint != null ? endingPoint : getLastKnownLocation();
    }

    /**
     * From the vacate to the ending point, or to now while no ending point is set.
     */
    public synchronized long getTripDuration() {
        // Uses the ending point's fix time, not the time it was set. With vacatedTime 1000 and an
        // ending fix at 61000 the result is 60000 ms; before any vacate, vacatedTime is 0 and the
        // result is the current epoch time.
        long end = endingPoint != null ? endingPoint.getTime() : System.currentTimeMillis();
        return end - vacatedTime;
    }

    /**
     * Share of the device usage checks of this trip that found the device held up, in percent.
     */
    public synchronized int getSuccessPercent() {
        // Integer division truncates: 2 tilts in 3 checks gives 200 / 3 = 66, and no checks gives
        // 0 instead of dividing by zero.
        return orientationChecks == 0 ? 0 : tiltCount * 100 / orientationChecks;
    }
}
