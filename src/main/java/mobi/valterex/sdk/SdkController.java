package mobi.valterex.sdk;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import mobi.valterex.sdk.app.test.TestAppLog;
import mobi.valterex.sdk.app.triprecorder.TripRecorder;
import mobi.valterex.sdk.common.AlarmScheduler;
import mobi.valterex.sdk.common.BroadcastSender;
import mobi.valterex.sdk.common.EventLogger;
import mobi.valterex.sdk.common.ParkingState;
import mobi.valterex.sdk.common.TimeFormatter;
import mobi.valterex.sdk.detection.services.ValterexCellManager;
import mobi.valterex.sdk.detection.services.ValterexComService;
import mobi.valterex.sdk.detection.services.ValterexLocationManager;

import unnamed.ActivityRecognitionClient2;
import unnamed.GeofenceManager;
import unnamed.RecordingState;
import unnamed.SettingsStore;
import unnamed.TransportSensorController;

/**
 * Responsible for connecting periodic processing, the detection modes and sending events from the detection modes further.
 *
 */
public class SdkController {

    public static final String PACKAGE_NAME = "mobi.valterex.sdk";


    /**
     * Starting point for the tracking system (called by Valterex class)
     *
     * @param context Android application context
     * @throws Exception if
     *             Google Play Services Are Not Present
     */
    protected static void startTracking(Context context, boolean fullPrecision, boolean isSearch) throws Exception  {

        // Checked before any settings change, so a failure leaves stored settings untouched.
        if (!isGooglePlayAvailable(context)) {
            throw new Exception("Google Play Services Error");
        }

        SettingsStore set = SettingsStore.getInstance(context);
        set.setAutoDetection(true);
        set.setFullPrecision(fullPrecision);
        set.setSearch(isSearch);


        //make sure API key is set , try to get it if needed
        if(set.isValidApiKey()) {
            //start Location tracking now
            if (TimeFormatter.isLocationEnabled(context) && !TimeFormatter.isAirplaneMode(context)) {

                // Cell tracking starts only with a valid key, location on and airplane mode off;
                // otherwise only settings and the license alarm are set.
                ValterexCellManager.startService(context);

                if (fullPrecision)
                    startLocationTracking(context);


            }
        }else
        {
            //request for the activation information
            Intent intent = new Intent(context, ValterexComService.class);
            // The action string ends in a period; a receiver must match it exactly.
            intent.setAction("mobi.valterex.sdk.ACTION_LICENSE_CHECK.");
            context.getApplicationContext().startService(intent);
        }

        //schedule the licence check (12 hrs)
        AlarmScheduler.scheduleLicenseCheck(context, 1000 * 60 * 60 * 12, 1000 * 60 * 60 * 12);
    }

    /**
     * Stops all the services and terminates them (called by Valterex class)
     *
     * @param context Android application context
     */
    public static void stopAll(Context context) {
        //pause this method and disable settings too
        pause(context);
        // Clears stored modes after pausing, so resume later finds precision 0 and does nothing.
        SettingsStore.getInstance(context).disableDetectionModes();

        AlarmScheduler.cancelLicenseCheck(context);
    }

    /**
     * Pauses the detection system (called by timer receiver)
     *
     * @param context Android application context
     */
    public static void pause(Context context) {
        //App Has Been Paused
        sendState(context, "Paused");
        // Removes geofences before location and cell tracking stop.
        sendStopEvent(context);
        AlarmScheduler.cancelParkingConfirmation(context);
        AlarmScheduler.cancelUsageCheck(context);

        //stop location tracking
        ValterexLocationManager.stopTracking(context);
        ValterexCellManager.stopService(context);

        //remove sony  stamina alarm if running
        if(TimeFormatter.isSonyDevice()){
            AlarmScheduler.cancelStaminaCheck(context);
        }

        //pause trip recording
        TripRecorder.getInstance().pauseTripRecorder(context);
    }

    /**
     * Update the periodic tracker to include higher precision settings (called by Valterex class)
     *
     * @param context Android application context
     * @param fullPrecision
     *  Set to TRUE to have enabled higher precision mode
     */
    protected static void setFullPrecision(Context context, boolean fullPrecision) {
        SettingsStore.getInstance(context).setFullPrecision(fullPrecision);

        //need to enable/disable location tracking now
        if (isCellTrackingRunning(context)) {
            // Nothing changes unless the cell service is running; the setting is still stored for
            // the next start.
            if (fullPrecision) {
                try {
                    //turn on location updates
                    startLocationTracking(context);

                    //remove geofences unless cell change geofencing is enabled
                    if(!SettingsStore.getInstance(context).isCellChangeGeofencingEnabled())
                        sendStopEvent(context);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            else {
                try {
                    //turn off location updates
                    sendState(context, "FullPrecisionOff");
                    ValterexLocationManager.stopTracking(context);

                    //update geofences
                    GeofenceManager.sendGeofenceUpdate(context);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Update the periodic tracker to include searching for parking mode (called by Valterex class)
     *
     * @param context Android application context
     * @param searchForParking
     *          Set to TRUE to have enabled search for parking settings
     */
    public static void setSearchForParking(Context context, boolean searchForParking) {
        SettingsStore.getInstance(context).setSearch(searchForParking);
    }

    /**
     * Attempts to resume the detection system (called by Valterex class)
     *
     * @param context Android application context
     * @return {@code TRUE} if detection services was correctly resumed or
     *         {@code FALSE} if not enabled, location services disabled, detection mode is in idle state or
     *         service was not initially activated by user (via start() or startTracking method of Valterex class)
     */
    public static boolean resume(Context context) {
        boolean success = true;

        if (TimeFormatter.isLocationEnabled(context) && !TimeFormatter.isAirplaneMode(context)) {
            EventLogger.logDebug("<<<>>> Resume <<<>>> ");

            int precision = getPrecisionLevel(context);
            // Zero means never started or stopped; falls through to battery reporting and returns
            // false.
            if (precision > 0) {
                //make sure API key is set
                if(SettingsStore.getInstance(context).isValidApiKey()) {
                    ValterexCellManager.startService(context);

                    SettingsStore settings = SettingsStore.getInstance(context);
                    if(settings.isReducedPrecision() ||settings.isCellChangeGeofencingEnabled())
                    {
                        GeofenceManager.sendGeofenceUpdate(context);
                    }

                    if (precision > 1) {
                        startLocationTracking(context);
                    }
                }

                //schedule the licence check (2 minutes, 12 hrs)
                AlarmScheduler.scheduleLicenseCheck(context, 1000 * 60 * 2, 1000 * 60 * 60 * 12);

                //reset the last event time
                ParkingState state = ParkingState.getInstance();
                // Zero lets the next event count as new rather than a repeat.
                state.setLastEventTime(0);

                return success;
            }
        }

        //make sure battery usage log is running if enabled
        try {
            // Only reached on failed resume; positive intervals turn reporting on.
            long interval = SettingsStore.getInstance(context).getBatteryReportingInterval();
            if (interval > 0) {
                TimeFormatter.startBatteryReporting(context, interval);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    public static void startLocationTracking(Context context){

        ActivityRecognitionClient2 arClient = new ActivityRecognitionClient2(context, true);
        arClient.connect();

        // Location tracking starts only when stored full precision is false, although callers pass
        // through here to enable full precision.
        if (!SettingsStore.getInstance(context).isFullPrecision())
            ValterexLocationManager.startTracking(context, "STARTING_POINT");
    }

    /**
     * Connects the activity recognition client with its flag turned off.
     * The description is not used.
     *
     * @param context Android application context
     */
    public static void sendState(Context context, String desc) {
        // The desc argument is ignored; all calls connect the same way.
        ActivityRecognitionClient2 arClient = new ActivityRecognitionClient2(context, false);
        arClient.connect();
    }

    /**
     * Adds a geofence for the location, tagged with the event time
     *
     * @param location {@code Location}
     *          Geographical location tied to the geofence
     * @param event Time of event is also required for status management it's tied to event
     * @param context Android application context
     */
    public static void sendLocationEvent(Context context, Location location, long event) {
        GeofenceManager gf = new GeofenceManager(context);
        gf.addLocationGeofence(location, String.valueOf(event));
        gf.connect();
    }

    /**
     * @param context Android application context
     */
    public static void sendLocationEvent(Context context, Location location, String event) {
        GeofenceManager gf = new GeofenceManager(context);
        gf.addLocationGeofence(location, event);
        gf.connect();
    }

    /**
     * Unregister any geofenced areas that are as a removal state
     *
     * @param context Android application context
     */
    public static void sendStopEvent(Context context) {
        GeofenceManager gf = new GeofenceManager(context);
        gf.markForRemoval();
        gf.connect();
    }

    /**
     * Retrieve current processing state of Valterex SDK
     *
     * @param context Android application context
     * @return {@code Integer} value representing current state
     */
    public static int getState(Context context) {
        ParkingState state = ParkingState.getInstance();
        return state.getState();
    }

    /**
     * Retrieves the current precision level of Valterex detection service
     *
     * @param context Android application context
     * @return {@code Integer} representing current precision level (0 = Standby (disabled), 1 = Regular, 2 = High precision)
     */
    public static int getPrecisionLevel(Context context) {
        // Auto detection off means 0 whatever the full precision flag is.
        int precision = 0;
        SettingsStore set = SettingsStore.getInstance(context);

        if (set.isAutoDetection()) {
            precision = 1;

            if (set.isFullPrecision())
                precision = 2;
        }

        return precision;
    }

    /**
     * Indicates if search detection is enabled and search for parking is set
     *
     * @param context Android Application Context
     * @return {@code TRUE} if both settings are enabled or {@code FALSE} in all other cases
     */
    public static boolean isTrackingEnabled(Context context) {
        SettingsStore set = SettingsStore.getInstance(context);
        return (set.isSearchDetectionEnabled() && set.isSearch());
    }

    public static boolean isTripRecording(Context context) {
        SettingsStore set = SettingsStore.getInstance(context);
        return set.isServerTripRecordingEnabled() && set.isTripRecordingEnabled();
    }


    public static boolean canRecordParking(Context context)
    {
        boolean isRecording = isTripRecording(context);
        // Requires a running usage monitor, which exists only between a vacate and the following
        // park or cancel.
        return (isRecording && ParkingCallbacks.getInstance().getTimer().isMonitoring() && !TripRecorder.getInstance().isPaused());
    }

    public static boolean isCellTrackingRunning(Context context) {
        return TimeFormatter.isServiceRunning(context, ValterexCellManager.class);
    }

    private static boolean isGooglePlayAvailable(Context context) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static void logStaminaMode(Context context){
        EventLogger.logDebug("In Service Sony Stamina mode is "
                + (ParkingState.getInstance().isSonyStaminaMode() ? " Activated" : " De-Activated")
                + " - and device charging is "
                + TimeFormatter.isCharging(context));

        //send out the event if sony stamina mode is enabled
        if (ParkingState.getInstance().isSonyStaminaMode()) {
            //Pause tracking
            pause(context);

            //Make sure the server knows it
            Intent intent = new Intent(context, ValterexComService.class);
            intent.setAction("mobi.valterex.sdk.ACTION_SONY_STAMINA_ACTIVE_STATUS");
            context.startService(intent);
        }
    }




    /*
     * Location Based Api Callback
     *
     ****************************************************************/
    /**
     * Handles a recording state event: fires the vacated parking callback for VACATED and
     * starts transport mode prediction when it is enabled and trips are recorded.
     */
    public static void onParkingEvent(Context context, RecordingState event) {
        try {
            if(event == RecordingState.VACATED) {
				// The vacate callback runs before prediction starts, so the logged VacatedFired
				// flag is already updated.
				ParkingCallbacks.getInstance().onVacatedParking(context);
			}
            
            SettingsStore settings = SettingsStore.getInstance(context);
            // Prediction needs both the server flag, default false, and trip recording.
            if (settings.getBoolean("server_transport_mode_prediction_enabled", false) && isTripRecording(context)) {
                TestAppLog.sendSTMPLog("Transport Mode Prediction started for "+  TransportSensorController.describeState(event));

                EventLogger.logStmp("STMP Starting for " + event + ", TripRecording="+isTripRecording(context) + ", VacatedFired=" + ParkingCallbacks.getInstance().isVacatedFired());

                Intent intent = new Intent("mobi.valterex.sdk.LBA_START_STMP");
                intent.putExtra("mobi.valterex.sdk.LBA_START_STMP_EXTRA_EVENT", event);
                BroadcastSender.sendBroadcast(context, intent);

            }
		}catch (Exception ex) {
            // Any failure is only printed; the event is not retried.
            ex.printStackTrace();
        }
	}
        
    public static void stopTransportModePrediction(Context context) {
		try{
            BroadcastSender.sendBroadcastAction(context, "mobi.valterex.sdk.LBA_STOP_STMP");
        }catch(Exception ex){
            ex.printStackTrace();
        }
	}
}
