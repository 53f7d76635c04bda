/*
 * Process-wide singleton whose accessors are all synchronized on it, so detection services on
 * different threads see one consistent set of cell and prediction values.
 */
package mobi.valterex.sdk.common;

/**
 * Cell-change and transport-mode-prediction state shared by the detection services.
 */
public class DetectionState {

    /** After a cell change is taken up, further changes are held off this long. */
    private static final long CELL_CHANGE_WINDOW_MS = 2 * 60 * 1000L;

    private static final DetectionState instance = new DetectionState();

    private String lastCellInfo;
    private long cellChangeTime;
    private boolean nonCar;

    public static DetectionState getInstance() {
        return instance;
    }

    /**
     * @return {@code true} while a cell change taken up less than two minutes ago is handled
     */
    public synchronized boolean isCellChangeInProgress() {
        // cellChangeTime starts at 0, so no change is in progress before the first
        // clearCellChange. Example: cleared at time t, it reports true at t+90 s and false from
        // t+120 s.
        return System.currentTimeMillis() - cellChangeTime < CELL_CHANGE_WINDOW_MS;
    }

    /**
     * Takes up a new cell change: changes seen in the next two minutes are not acted on.
     */
    public synchronized void clearCellChange() {
        cellChangeTime = System.currentTimeMillis();
    }

    public synchronized String getLastCellInfo() {
        return lastCellInfo;
    }

    public synchronized void setLastCellInfo(String lastCellInfo) {
        this.lastCellInfo = lastCellInfo;
    }

    /**
     * Stores the last transport mode prediction of the server.
     *
     * @param nonCar {@code true} if the trip was predicted not to be made by car
     */
    public synchronized void setCarPrediction(boolean nonCar) {
        // Defaults to false, so car travel is assumed until a prediction arrives.
        this.nonCar = nonCar;
    }

    public synchronized boolean isNonCarPredicted() {
        return nonCar;
    }
}
