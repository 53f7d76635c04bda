/*
 * Handles SDK intents one at a time on the IntentService worker thread, picking a handler by the
 * intent's action. Activity recognition results drive the parking flow over the shared
 * ParkingStore. On a stopped, not moving store, an on-foot or still result requests an ending
 * point from ValterexLocationManager and schedules a parking confirmation. An in-vehicle result on
 * a store that is not stopped marks the parking vacated, then either asks for a starting point or
 * raises the vacated event. The parking-confirmed action validates the trip with TripValidator,
 * notifies ParkingCallbacks and, for a valid trip, adds the parking to history. Geofence breaches
 * start location tracking, and the remaining actions pause the trip recorder, repeat a stamina
 * check, start an orientation usage check or fire the vacated callback.
 */
package mobi.valterex.sdk.detection.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;
import java.util.Queue;

import mobi.valterex.sdk.Valterex;
import mobi.valterex.sdk.ValterexInterface;
import mobi.valterex.sdk.app.test.TestAppLog;
import mobi.valterex.sdk.app.triprecorder.TripRecorder;
import mobi.valterex.sdk.common.AlarmScheduler;
import mobi.valterex.sdk.common.EventLogger;
import mobi.valterex.sdk.common.GeoPoint;
import mobi.valterex.sdk.common.ParkingHistory;
import mobi.valterex.sdk.common.ParkingStore;
import mobi.valterex.sdk.common.TimeFormatter;
import mobi.valterex.sdk.ParkingCallbacks;
import mobi.valterex.sdk.SdkController;
import unnamed.ClusterBuilder;
import unnamed.ParkingCancelReason;
import unnamed.RecordingState;
import unnamed.SettingsStore;
import unnamed.TripValidator;

public class ValterexService extends IntentService {

    /**
     * Intent Actions
     */
    public static final String PACKAGE_NAME = "mobi.valterex.sdk";
    /**
     * Actions matched in onHandleIntent; an intent whose action matches none of them is ignored.
     */
    public static final String ACTION_GEOFENCE = "mobi.valterex.sdk.ACTION_GEOFENCE";
    public static final String ACTION_ACTIVITY_RECOGNITION = "mobi.valterex.sdk.ACTION_ACTIVITY_RECOGNITION";
    public static final String ACTION_PARKING_CONFIRMED = "mobi.valterex.sdk.ACTION_PARKING_CONFIRMED";
    public static final String ACTION_VACANT_PARKING = "mobi.valterex.sdk.ACTION_VACANT_PARKING";
    public static final String REGISTER_GEOFENCE_PREFIX = "mobi.valterex.sdk.REGISTER_GEOFENCE.";
    public static final String SONY_STAMINA_CHECK_ACTION = "mobi.valterex.sdk.SONY_STAMINA_CHECK";
    public static final String ACTION_TRIP_RECORDER_PAUSE = "mobi.valterex.sdk.ACTION_TRIP_RECORDER_PAUSE";
    /**
     * No dot is placed between the package and the suffix, so the value is
     * "mobi.valterex.sdkGEOFENCE".
     */
    public static final String GEOFENCE_SUFFIX_ACTION = PACKAGE_NAME + "GEOFENCE";

    public static final String ACTION_USER_DEVICE_USAGE_CHECK = "mobi.valterex.sdk.ACTION_USER_DEVICE_USAGE_CHECK";
    public static final String ACTION_ALARM_STMP_CALL_WAIT_OVER = "mobi.valterex.sdk.ACTION_ALARM_STMP_CALL_WAIT_OVER";

    /**
     * IntentService uses this name for its worker thread.
     */
    public static final String SERVICE_NAME = "PARKTAGSDK_SERVICE";
    public static final int ACTIVITY_STILL_CODE = 100;
    public static final int ACTIVITY_ON_FOOT_CODE = 101;
    public static final int ACTIVITY_IN_VEHICLE_CODE = 102;
    public static final int ACTIVITY_ON_BICYCLE_CODE = 103;
    public static final int ACTIVITY_UNKNOWN_CODE = 104;
    public static final int ACTIVITY_TILTING_CODE = 105;
    public static final int ACTIVITY_EXTRA_CODE = 106;
    private static final long serialVersionUID = 1L;

    private Valterex valterex;
    private Context context;
    /**
     * Fetched again from ParkingStore.getInstance at the start of every handled intent, before any
     * handler reads it.
     */
    ParkingStore store;
    private SettingsStore preferences;
    SensorManager sensorManager;

    /**
     * Constructor of Valterex Service
     */
    public ValterexService() {
        super(SERVICE_NAME);
    }

    /**
     * Sends an intent to the intent service, with an Action.
     */
    public static boolean startAction(Context context, String action) {
        // Returns false and sends nothing for a null action; true only means startService was
        // called, which queues the intent for onHandleIntent.
        boolean started;
        if (action == null) {
            started = false;
        } else {
            Intent intent = new Intent(context, ValterexService.class);
            intent.setAction(action);
            context.startService(intent);
            started = true;
        }
        return started;
    }

    /**
     * Runs once per instance before the first intent; the cached Valterex instance and settings
     * serve every queued intent.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.context = getApplicationContext();
        this.valterex = Valterex.getInstance(context);
        this.preferences = SettingsStore.getInstance(context);
    }

    /**
     * IntentService calls this on its single worker thread, one intent at a time, so no two
     * handlers run together. Exceptions from any handler are printed and logged, and the next
     * intent is still handled.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {

        try {
            if (intent != null && (intent.getAction() != null)) {
                store = ParkingStore.getInstance();
                final String action = intent.getAction();
                TimeFormatter.log("starting ValteRex Service "+action);

                if (action.equals(ACTION_GEOFENCE)) {
                    handleGeofence(intent);
                } else if (action.equals(ACTION_ACTIVITY_RECOGNITION)) {
                    handleActivityRecognition(intent);
                } else if (action.equals(ACTION_PARKING_CONFIRMED)) {
                    handleParkingConfirmed();
                } else if (action.equals(ACTION_USER_DEVICE_USAGE_CHECK)) {
                    registerSensorListener();
                } else if (SONY_STAMINA_CHECK_ACTION.equals(action)) {
                    handleSonyStaminaCheck();
                } else if (ACTION_TRIP_RECORDER_PAUSE.equals(action)) {
                    handleTripRecorderPause();
                } else if (ACTION_ALARM_STMP_CALL_WAIT_OVER.equals(action)) {
                    handleStmpCallWaitOver();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            EventLogger.logException(e);
        }
    }

    /**
     * The store and vacated flags are only logged; onVacatedParking is called whatever their
     * values.
     */
    private void handleStmpCallWaitOver() {
        EventLogger.logStmp("ValterexService.handleSTMPCallWaitOverAction, StoreActive="
                                    + ParkingStore.getInstance().isActive() + ", VacatedFired=" + ParkingCallbacks.getInstance().isVacatedFired());

        TestAppLog.sendSTMPLog("STMP Call Wait (2 mins) Time out.");
        ParkingCallbacks.getInstance().onVacatedParking(this);
    }

    /**
     * Pauses only when the store is active, the recorder is not already paused and trip recording
     * has expired, so an intent that arrives while paused does nothing.
     */
    private void handleTripRecorderPause() {
        if (store.isActive() && !TripRecorder.getInstance().isPaused() && preferences.isTripRecordingExpired()) {
            TripRecorder.getInstance().pauseTripRecorder(getApplicationContext());
        }
    }

    /**
     * Logs the stamina mode and schedules another stamina check 5 * 60 * 1000 = 300,000 ms, i.e.
     * five minutes, ahead.
     */
    private void handleSonyStaminaCheck() {
        SdkController.logStaminaMode(getApplicationContext());
        AlarmScheduler.scheduleStaminaCheck(context, 5 * (60L * 1000L));
    }

    /**
     * Get recent parking history and find clusters to store
     */
    private void updateStoredLocations() {
        // Clusters the whole parking history with ClusterBuilder and replaces the store's
        // clusters; runs when an in-vehicle result vacates the parking.
        if (valterex != null) {
            Queue<GeoPoint> recentParkingLocations = ParkingHistory.getInstance(context).getHistory();
            store.setStoredClusters(ClusterBuilder.buildClusters(recentParkingLocations));
        }
    }

    /**
     * Intents without a recognition result are ignored; mapActivityType may rewrite the type, and
     * -1 from it drops the result.
     */
    private void handleActivityRecognition(final Intent intent) {
        if (ActivityRecognitionResult.hasResult(intent)) {
            final int activityType = extractActivityType(intent);
            final int mappedType = store.mapActivityType(activityType);

            if (mappedType != -1) {
                handleActivityType(mappedType);
            }
        }
    }

    /**
     * Uses the most probable activity unless it is UNKNOWN with confidence under 40; then the
     * second entry of getProbableActivities is used, e.g. UNKNOWN at 30 followed by IN_VEHICLE
     * yields IN_VEHICLE.
     */
    private int extractActivityType(final Intent intent) {
        final ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
        // Logged before any filtering, so results dropped later still appear in the event log.
        EventLogger.logActivity(result, this);

        final DetectedActivity detectedActivity = result.getMostProbableActivity();
        int type = detectedActivity.getType();
        if (type == DetectedActivity.UNKNOWN && detectedActivity.getConfidence() < 40) {
            type = result.getProbableActivities().get(1).getType();
        }

        return type;
    }

    /*
     * Intent Action Handler methods.
     */
    private void handleActivityType(final int activityType) {
        // Stopped and not moving: ON_FOOT or STILL requests the ending point and schedules
        // confirmation. Stopped and moving: IN_VEHICLE cancels confirmation and may restart the
        // search, and ON_FOOT without an ending point schedules confirmation. Not stopped:
        // IN_VEHICLE vacates the parking, and other types may stop tracking.
        if (store.isStopped()) {
            if (!store.isMoving()) {
                switch (activityType) {
                    case DetectedActivity.ON_FOOT:
                        EventLogger.logDebug("Location Manager Stopped user on foot ");
                        requestLocation(ValterexLocationManager.ENDING_POINT_ACTION);
                        AlarmScheduler.cancelUsageCheck(context);
                        // ON_FOOT waits 60,000 ms (one minute) for confirmation, while STILL below
                        // waits 480,000 ms (eight minutes).
                        AlarmScheduler.scheduleParkingConfirmation(context, 60000L);
                        TestAppLog.sendARDLog("TENTATIVE_PARKED_DETECTED_USER_ON_FOOT."); // Test App Message
                        break;
                    case DetectedActivity.STILL:
                        EventLogger.logDebug("User is still");
                        requestLocation(ValterexLocationManager.ENDING_POINT_ACTION);
                        AlarmScheduler.cancelUsageCheck(context);
                        AlarmScheduler.scheduleParkingConfirmation(context, 480000L);
                        TestAppLog.sendARDLog("TENTATIVE_PARKED_DETECTED_DEVICE_STILL."); // Test App Message
                        break;
                    default:
                        break;
                }
            } else {
                if (activityType == DetectedActivity.IN_VEHICLE) {
                    // Usage checks restart only when enabled in settings; the pending confirmation
                    // is cancelled either way.
                    if (preferences.isDeviceUsageEnabled()) {
                        AlarmScheduler.startUsageCheck(context);
                    }

                    AlarmScheduler.cancelParkingConfirmation(context);
                    EventLogger.logDebug("VEHICLE_STARTED_AGAIN " + "isSearchOn "
                                                 + SdkController.isTrackingEnabled(this)
                                                 + " ValterexLocationManager active " + ValterexLocationManager.active
                    );

                    // With SEARCH, requestLocation always starts ValterexLocationManager, since
                    // its shortcut applies only to ENDING_POINT.
                    if (SdkController.isTrackingEnabled(this) && !ValterexLocationManager.active) {
                        requestLocation(ValterexLocationManager.SEARCH_ACTION);
                    }
                } else if (activityType == DetectedActivity.ON_FOOT && !store.isEndingPointSet()) {
                    // ON_FOOT schedules a one-minute confirmation only while no ending point is
                    // set; after that it is ignored here.
                    AlarmScheduler.cancelUsageCheck(context);
                    AlarmScheduler.scheduleParkingConfirmation(context, 60000L);
                    TestAppLog.sendARDLog("TENTATIVE_PARKED_DETECTED_DEVICE_STILL_THAN_USER_ON_FOOT."); // Test App Message
                }
            }
        } else {
            if (activityType == DetectedActivity.IN_VEHICLE) {
                // Marks the parking vacated and detected, restarts usage checks if enabled and
                // rebuilds clusters before reporting.
                store.setParkingVacated(true);
                store.setVacatedDetected(true);

                if (preferences.isDeviceUsageEnabled()) {
                    AlarmScheduler.startUsageCheck(context);
                }
                updateStoredLocations();
                EventLogger.logDebug("Battery level is " + TimeFormatter.getBatteryLevel(context));
                EventLogger.logDebug("PARKING_VACATED");

                // Full precision requests a starting point, and
                // ValterexLocationManager.handleActionTimeout raises VACATED after settling it;
                // other modes raise VACATED here at once.
                if (preferences.isFullPrecision()) {
                    TestAppLog.sendARDLog("VACATED_DETECTED_BY_ACTIVITY_RECOGNITION."); // Test App Message
                    requestLocation(ValterexLocationManager.STARTING_POINT_ACTION);
                    store.setVacatedTime(System.currentTimeMillis());
                } else {
                    SdkController.onParkingEvent(context, RecordingState.VACATED);
                }
            } else if (System.currentTimeMillis() - store.getLastStopTime() > 120 * 1000l) {
                // Reached only when more than 120,000 ms (two minutes) have passed since the last
                // stop. For example, a result 90 s after the stop does nothing, while one 150 s
                // after stops tracking unless full precision is on.
                if (!preferences.isFullPrecision()) {
                    ValterexLocationManager.stopTracking(context);
                    SdkController.sendState(context, "Activity Could not be Identified");
                    EventLogger.logDebug("Battery level is " + TimeFormatter.getBatteryLevel(context));
                }
            }
        }
    }

    /**
     * With tracking enabled, an ENDING_POINT request takes no new fix: getLastLocation, possibly
     * its 0,0 placeholder, becomes the ending point and the location service is stopped. Every
     * other case starts the location service with type as its action.
     */
    private void requestLocation(final String type) {
        EventLogger.logDebug("Get Location " + type + " " + "isSearchOn " + SdkController.isTrackingEnabled(this));

        // If parking search is running, end parking manager.
        if (SdkController.isTrackingEnabled(this) && type.equals(ValterexLocationManager.ENDING_POINT_ACTION)) {
            store.setEndingPoint(ValterexLocationManager.getLastLocation());
            ValterexLocationManager.stopTracking(context);
        } else {
            ValterexLocationManager.startTracking(context, type);
        }
    }

    /**
     * Any type not listed, such as WALKING or RUNNING, also maps to "unknown".
     */
    private String activityName(final int activity) {
        final String mode;
        switch (activity) {
            case DetectedActivity.IN_VEHICLE:
                mode = "in_vehicle";
                break;
            case DetectedActivity.ON_BICYCLE:
                mode = "on_bicycle";
                break;
            case DetectedActivity.ON_FOOT:
                mode = "on_foot";
                break;
            case DetectedActivity.STILL:
                mode = "still";
                break;
            case DetectedActivity.UNKNOWN:
                mode = "unknown";
                break;
            case DetectedActivity.TILTING:
                mode = "tilting";
                break;
            default:
                mode = "unknown";
        }
        return mode;
    }

    /**
     * Geofence related methods.
     *
     * @param intent contents of the intent.
     */
    private void handleGeofence(final Intent intent) {
        final GeofencingEvent event = GeofencingEvent.fromIntent(intent);

        // Events with an error are not processed further, and no tracking is started for them.
        if (event.hasError()) {
            event.getErrorCode();
        } else {
            ParkingStore store = ParkingStore.getInstance();

            StringBuilder message = new StringBuilder();
            // No separator is placed between the battery level and the transition name appended
            // next.
            message.append("Geofences Breached: Battery level is " + TimeFormatter.getBatteryLevel(getApplicationContext()));
            final int transition = event.getGeofenceTransition();
            message.append(transitionName(transition));

            // The breach is marked and the first triggering geofence's request id is logged only
            // while the store is inactive; tracking is started in both cases.
            if (!store.isActive()) {
                store.markGeofenceBreached();

                List<Geofence> geofences = event.getTriggeringGeofences();
                message.append(geofences.get(0).getRequestId() + ",");
            } else {
                message.append("Geofences Breached: N/A");
            }
            EventLogger.logDebug(message.toString());

            SdkController.startLocationTracking(getApplicationContext());
        }
    }

    /**
     * Only EXIT and ENTER are named; DWELL or any other value gives "Unknown,". Each name ends in
     * a comma to separate it from the request id that may follow.
     */
    private String transitionName(int transition) {
        final String name;
        switch (transition) {
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                name = "Exit,";
                break;
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                name = "Entered,";
                break;
            default:
                name = "Unknown,";
                break;
        }
        return name;
    }

    /**
     * Validation and callbacks run only when a listener is set; cancelling the usage check, the
     * state or stop step and recording "Vehicle Parked" always run.
     */
    private void handleParkingConfirmed() {
        EventLogger.logDebug("Parking Confirmation " + store.toString());
        EventLogger.logDebug("Battery level is " + TimeFormatter.getBatteryLevel(context));
        ValterexInterface callback = valterex.getListener();
        AlarmScheduler.cancelUsageCheck(context);

        if (callback != null) {
            boolean tripRecording = SdkController.isTripRecording(context);
            // Only VALID_TRIP reports a parking and adds it to history; any other reason cancels
            // the vacate, but only if one was fired.
            ParkingCancelReason result = TripValidator.validate(ParkingStore.getInstance(), ParkingCallbacks.getInstance(), tripRecording);

            EventLogger.logStmp("---> Trip Result = " + result.name());
            TestAppLog.sendSTMPLog("Trip Result = " + result.name());

            if (result == ParkingCancelReason.VALID_TRIP) {
                ParkingCallbacks.getInstance().onVehicleParked(context);

                // Record a new parking event to history.
                ParkingHistory.getInstance(context).add(new GeoPoint(store.getParkingLocation().getLatitude(),
                                                                     store.getParkingLocation().getLongitude(),
                                                                     store.getParkingLocation().getTime())
                );

                SettingsStore settings = SettingsStore.getInstance(this);
                // In reduced precision or with cell-change geofencing, the parking location is
                // passed to sendLocationEvent with GEOFENCE_SUFFIX_ACTION.
                if (settings.isReducedPrecision() || settings.isCellChangeGeofencingEnabled()) {
                    SdkController.sendLocationEvent(context, store.getParkingLocation(), GEOFENCE_SUFFIX_ACTION);
                }
            } else {
                if (ParkingCallbacks.getInstance().isVacatedFired()) {
                    ParkingCallbacks.getInstance().onVacatedParkingCanceled(this, result);
                }
            }
        }

        // Without full precision the state is sent; with it the location service is stopped
        // instead, ending a SEARCH if one runs.
        if (!preferences.isFullPrecision()) {
            SdkController.sendState(context, "Vehicle Parked");
        } else {
            ValterexLocationManager.stopTracking(context);
        }
        store.recordEvent("Vehicle Parked");
    }

    /**
     * Each usage-check intent registers a new OrientationOneShotListener on the orientation
     * sensor; 10000 is the sampling period in microseconds, i.e. 10 ms.
     */
    private void registerSensorListener() {
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

        OrientationOneShotListener listener = new OrientationOneShotListener(this);
        sensorManager.registerListener(listener, orientationSensor, 10000);
    }

}
