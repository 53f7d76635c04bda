/*
 * Eager singleton holding a synchronized pause flag and a fixed listener that only writes a debug
 * log line for each trip.
 */
package mobi.valterex.sdk.app.triprecorder;

import android.content.Context;

import mobi.valterex.sdk.ParkingCallbacks;
import mobi.valterex.sdk.common.EventLogger;

/**
 * Records trips (sensor logs and the trip's CSV row) while it is not paused.
 */
public class TripRecorder {

    /**
     * Told about each trip written to the trip log.
     */
    public interface Listener {
        void newTripLogged(TripDetails trip);
    }

    private static final TripRecorder instance = new TripRecorder();

    private boolean paused;

    private final Listener listener = new Listener() {
        @Override
        public void newTripLogged(TripDetails trip) {
            EventLogger.logDebug("Trip logged, vacated " + trip.vacatedTimeStamp + ", parked " + trip.parkedTimeStamp);
        }
    };

    public static TripRecorder getInstance() {
        return instance;
    }

    /**
     * Pauses recording and stops the sensor logging of the current trip.
     */
    public void pauseTripRecorder(Context context) {
        // The flag is set before sensor logging stops, so other threads see isPaused true from the
        // moment the shutdown starts.
        setPause(true);
        ParkingCallbacks.getInstance().stopSensorLogging(context);
    }

    /**
     * Both accessors lock on the recorder, so a flag change made on one thread is seen by the
     * others.
     */
    public synchronized boolean isPaused() {
        return paused;
    }

    public synchronized void setPause(boolean paused) {
        this.paused = paused;
    }

    public Listener getListener() {
        // Always returns the same listener instance, created together with the recorder.
        return listener;
    }
}
