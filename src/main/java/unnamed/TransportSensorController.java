/*
 * Records motion-sensor samples in repeating timed windows on a dedicated looper thread. start()
 * schedules MSG_START after a delay. MSG_START creates a fresh RecordingResult, schedules MSG_STOP
 * after the configured recording length and registers the sensors enabled in SettingsStore.
 * MSG_STOP unregisters the sensors, hands the state and recording to the SessionListener, and
 * schedules the next window after the configured pause unless maxRepeats has been reached. stop()
 * cancels pending messages, drops the recorder and, while a listener is set, quits the looper.
 */
package unnamed;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;

import mobi.valterex.sdk.app.test.TestAppLog;
import mobi.valterex.sdk.common.EventLogger;

public class TransportSensorController extends Handler implements SensorEventListener {


    public static final int UNLIMITED_REPEATS = -1;

    private static final int MSG_STOP = 0;
    private static final int MSG_START = 1;


    private Context context;
    private SensorManager sensorManager;

    private SessionListener callback;
    private RecordingState state;

    /**
     * Number of windows per start; repeatCount counts the windows completed so far.
     */
    private int maxRepeats = UNLIMITED_REPEATS;
    private int repeatCount = 0;


    /**
     * Replaced at each window start and set to null at each window end and on stop.
     */
    private RecordingResult recorder;


    public TransportSensorController(Context context) {
        // Handler messages run on the looper of a new LooperThread, not on the caller's thread.
        super(new LooperThread("TMSensorController_Thread").startAndGetLooper());
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.context = context;
    }


    /**
     * A running session is stopped first; its listener is cleared beforehand so that stop() keeps
     * the looper running for the new session.
     */
    public void start(RecordingState sessionState, SessionListener callback, long startDelayMillis, int maxRepeats) {
        try {
            if (hasCallback()) {
                this.callback = null;
                try {
                    stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            this.state = sessionState;
            this.maxRepeats = maxRepeats;
            this.repeatCount = 0;

            this.callback = callback;
            recorder = new RecordingResult();

            EventLogger.logStmp("TM_SENSOR_CONTROLLER_STARTED, " + state.name());

            // Scheduling is left to the handler, so the first window begins after
            // startDelayMillis.
            sendEmptyMessageDelayed(MSG_START, startDelayMillis);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private boolean hasCallback() {
        return callback != null;
    }


    public void stop() {
        try {
            unregisterSensors();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            try {
                // Drops both pending MSG_START and MSG_STOP, so no further window starts or ends.
                removeCallbacksAndMessages(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // The looper is quit only while a session listener is set; callback is cleared
                // only when start() restarts a session, so any other stop after the first start
                // quits it.
                if (callback != null)
                    getLooper().quit();
            } catch (Exception e) {
                e.printStackTrace();
            }

            recorder = null;
            System.gc();

            EventLogger.logStmp("TM_SENSORCONTROLLER_STOPPED, " + state.name());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Each sensor is registered only if its server flag is true (default false). Its frequency
     * setting (default 10000) is passed as the sampling period, which SensorManager reads in
     * microseconds, so 10000 means 10 ms.
     */
    private void registerSensors() {

        SettingsStore settings = SettingsStore.getInstance(context);

        if (settings.getBooleanSetting("server_transport_mode_prediction_acceleration_enabled", false)) {
            Sensor linearAcceleration = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
            int delay = settings.getIntSetting("server_transport_mode_prediction_acceleration_frequency", 10000);
            sensorManager.registerListener(this, linearAcceleration, delay);
        }
        if (settings.getBooleanSetting("server_transport_mode_prediction_rotation_enabled", false)) {
            Sensor gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            int delay = settings.getIntSetting("server_transport_mode_prediction_rotation_frequency", 10000);
            sensorManager.registerListener(this, gyroscope, delay);
        }
        if (settings.getBooleanSetting("server_transport_mode_prediction_rotation_vector_enabled", false)) {
            Sensor rotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            int delay = settings.getIntSetting("server_transport_mode_prediction_rotation_vector_frequency", 10000);
            sensorManager.registerListener(this, rotationVector, delay);
        }
        if (settings.getBooleanSetting("server_transport_mode_prediction_geomagnetic_rotation_vector_enabled", false)) {
            Sensor geomagneticRotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
            int delay = settings.getIntSetting("server_transport_mode_prediction_geomagnetic_rotation_vector_frequency", 10000);
            sensorManager.registerListener(this, geomagneticRotationVector, delay);
        }
        if (settings.getBooleanSetting("server_transport_mode_prediction_game_rotation_vector_enabled", false)) {
            Sensor gameRotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
            int delay = settings.getIntSetting("server_transport_mode_prediction_game_rotation_vector_frequency", 10000);
            sensorManager.registerListener(this, gameRotationVector, delay);
        }
        if (settings.getBooleanSetting("server_transport_mode_prediction_azimuth_pitch_roll_enabled", false)) {
            Sensor orientation = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
            int delay = settings.getIntSetting("server_transport_mode_prediction_azimuth_pitch_roll_frequency", 10000);
            sensorManager.registerListener(this, orientation, delay);
        }
    }


    /**
     * Unregisters every sensor bound to this listener in a single call.
     */
    private void unregisterSensors() {
        if (sensorManager != null)
            sensorManager.unregisterListener(this);
    }


    @Override
    public void onSensorChanged(SensorEvent event) {
        // The recorder is read once into a local, so a null set between the check and the use
        // cannot reach recordSample.
        RecordingResult current = recorder;
        if (current == null)
            return;
        current.recordSample(event.sensor.getType(), event.values, System.currentTimeMillis());
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        boolean stop = false;

        SettingsStore settingsStore = SettingsStore.getInstance(context);

        switch (msg.what) {
            case MSG_STOP:

                TestAppLog.sendSTMPLog("Sensor logging finished.");

                unregisterSensors();

                // The pause is in seconds and defaults to 300. With maxRepeats 2, the first stop
                // makes repeatCount 1 and schedules another window; the second makes it 2 and ends
                // the session.
                long afterDelaySecs = settingsStore.getIntSetting("server_transport_mode_prediction_interval_delay_seconds", 300);
                if (maxRepeats == UNLIMITED_REPEATS) {
                    sendEmptyMessageDelayed(MSG_START, afterDelaySecs * 1000);
                } else {
                    repeatCount++;
                    if (repeatCount < maxRepeats) {
                        sendEmptyMessageDelayed(MSG_START, afterDelaySecs * 1000);
                    } else {
                        stop = true;
                    }
                }

                // The listener is called before stop() so it still receives this window's
                // recorder. stop() then quits the looper because a listener is set.
                callback.onSessionComplete(state, recorder);

                if (stop) {
                    stop();
                }

                recorder = null;
                System.gc();

                break;
            case MSG_START:

                recorder = new RecordingResult();

                TestAppLog.sendSTMPLog("Sensor logging started.");

                // Defaults to 120 seconds. The long multiplier keeps the millisecond product from
                // overflowing int.
                int length = settingsStore.getIntSetting("server_transport_mode_prediction_recording_length_seconds", 120);
                sendEmptyMessageDelayed(MSG_STOP, length * 1000L);

                // MSG_STOP is queued before the sensors register. This case then falls through to
                // default, which only breaks.
                registerSensors();

            default:
                break;
        }
    }

    /**
     * Only VACATED and PARKED have labels; any other state returns an empty string.
     */
    public static String describeState(RecordingState state) {
        String name = "";
        switch (state) {
            case VACATED:
                name = "Pre-Vacated";
                break;
            case PARKED:
                name = "Post-Vacated";
                break;
        }
        return name;
    }
}
