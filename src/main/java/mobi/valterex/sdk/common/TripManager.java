/*
 * Gives the current trip an id: the vacate time stamp from ParkingState, which is 0 before the
 * first vacate and changes with each new one.
 */
package mobi.valterex.sdk.common;

/**
 * Names the current trip for the server calls.
 */
public class TripManager {

    private static final TripManager instance = new TripManager();

    public static TripManager getInstance() {
        return instance;
    }

    /**
     * The vacate time of the current trip, so all calls of one trip carry the same id.
     */
    public long getTripId() {
        return ParkingState.getInstance().getVacatedTimeStamp();
    }
}
