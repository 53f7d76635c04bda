/*
 * Reads the trip flags that ParkingStore sets as one of three states, and exposes the vacate and
 * parking places, which fall back to the last known location through SdkController. It also keeps
 * when the stamina check is due, so that a late check can be noticed. getInstance returns the
 * ParkingStore singleton, so every caller shares these fields and the same lock.
 */
package mobi.valterex.sdk.common;

import android.location.Location;

/**
 * The parking events as the callbacks report them: where and when the vehicle was vacated and
 * parked. Its one instance is the {@link ParkingStore}.
 */
public class ParkingState extends SdkController {

    public static final int STATE_PARKED = 0;
    public static final int STATE_VACATED = 1;
    public static final int STATE_SEARCHING = 2;

    /** A stamina check this late is taken as held back by the device's power saving. */
    private static final long STAMINA_CHECK_LATE_MS = 60 * 1000L;

    protected boolean vacated;
    protected long searchStartTime;
    protected long lastEventTime;
    private long staminaCheckDue;

    protected ParkingState() {
    }

    public static ParkingState getInstance() {
        return ParkingStore.getInstance();
    }

    /**
     * @return {@link #STATE_PARKED}, {@link #STATE_VACATED} or {@link #STATE_SEARCHING}
     */
    public synchronized int getState() {
        // Not vacated always means parked, whatever searchStartTime holds; a vacated trip with a
        // search start time above zero is searching.
        if (!vacated)
            return STATE_PARKED;
        return searchStartTime > 0 ? STATE_SEARCHING : STATE_VACATED;
    }

    public synchronized void setLastEventTime(long lastEventTime) {
        this.lastEventTime = lastEventTime;
    }

    /**
     * Notes when the scheduled stamina check is due.
     */
    public synchronized void setStaminaCheckDue(long staminaCheckDue) {
        this.staminaCheckDue = staminaCheckDue;
    }

    /**
     * Sony's stamina mode holds back alarms while the screen is off, so a stamina check that is
     * more than a minute overdue means the mode is on.
     */
    public synchronized boolean isSonyStaminaMode() {
        // Zero means no check is scheduled and always gives false. With the check due at T, a call
        // at T plus 90 seconds gives 90000 > 60000 and so true; a call at T plus 30 seconds gives
        // false.
        return staminaCheckDue > 0 && System.currentTimeMillis() - staminaCheckDue > STAMINA_CHECK_LATE_MS;
    }

    /**
     * @return {@code true} from the vacate until the trip ends
     */
    public synchronized boolean isVehicleStopped() {
        return vacated;
    }

    public Location getVacatedLocation() {
        return getStartLocation();
    }

    public synchronized long getVacatedTimeStamp() {
        // Zero before the first vacate.
        return vacatedTime;
    }

    public Location getParkedLocation() {
        return getEndLocation();
    }
}
