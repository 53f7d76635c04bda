/*
 * Handles one-off background requests on an IntentService worker thread, which processes intents
 * one at a time. Intents are dispatched by exact action string: battery reports, API key
 * validation through the server, and a Sony stamina notification, while the STMP action is
 * accepted but does nothing. applyConfiguration copies a server configuration object into
 * SettingsStore and re-arms the alarms and receivers that depend on it, and onActivationFailed
 * marks the key invalid and pauses tracking. Battery reporting keeps a baseline level and time in
 * SettingsStore and sends the change since that baseline.
 */
package mobi.valterex.sdk.detection.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import mobi.valterex.sdk.Valterex;
import mobi.valterex.sdk.SdkController;
import mobi.valterex.sdk.common.AlarmScheduler;
import mobi.valterex.sdk.common.EventLogger;
import mobi.valterex.sdk.common.TimeFormatter;
import mobi.valterex.sdk.detection.recievers.ScreenOnOffReceiver;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BatteryLevelEvent;
import unnamed.ServerCalls;
import unnamed.SettingsStore;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate handler thread.
 */
public class ValterexComService
		extends IntentService
{

	/**
	 * Actions are compared with equals, so callers must pass these constants exactly, including
	 * the trailing dot that ends the license check and battery status actions.
	 */
	public static final String PACKAGE_NAME = "mobi.valterex.sdk";
	public static final String ACTION_LICENSE_CHECK = PACKAGE_NAME + ".ACTION_LICENSE_CHECK.";
	public static final String ACTION_TRANSMIT_BATTERY_STATUS = PACKAGE_NAME + ".ACTION_TRANSMIT_BATTERY_STATUS.";
	public static final String ACTION_SONY_STAMINA_ACTIVE_STATUS = PACKAGE_NAME + ".ACTION_SONY_STAMINA_ACTIVE_STATUS";
	public static final String ACTION_STMP_CALL = (PACKAGE_NAME + ".ACTION_STMP_CALL");
	public static final String EXTRA_STMP_SENSOR_TIME_SERIES = PACKAGE_NAME + ".EXTRA_STMP_SENSOR_TIME_SERIES";

	public ValterexComService()
	{
		super("ValterexComService");

	}

	/**
	 * Returns false and starts nothing when the action is null; otherwise it returns true once the
	 * start request is sent.
	 */
	public static boolean startService(Context context, String intentAction)
	{

		boolean startMainService = false;

		if (intentAction == null)
		{
			startMainService = false;
		}
		else
		{
			//Start the Valterex service
			Intent intent = new Intent(context, ValterexComService.class);
			intent.setAction(intentAction);
			context.startService(intent);
			startMainService = true;
		}

		return startMainService;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{

		// A null intent can be delivered when the system restarts the service; it is ignored.
		if (intent != null)
		{
			try
			{
				final String action = intent.getAction();

				if (ACTION_TRANSMIT_BATTERY_STATUS.equals(action))
				{
					reportBatteryStatus(intent);
				}
				else if (ACTION_LICENSE_CHECK.equals(action))
				{
					requestLicenseCheck();
				}
				else if (ACTION_SONY_STAMINA_ACTIVE_STATUS.equals(action))
				{
					requestSonyStaminaStatus();
				}
				else if (ACTION_STMP_CALL.equals(action))
				{
					// Nothing is done for this action here.
				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
				EventLogger.logException(e);
			}
		}
	}

	private void requestSonyStaminaStatus()
	{
		ServerCalls.getInstance(this)
				.sendSonyStaminaDetected();
	}

	private void requestLicenseCheck()
	{
		// This service is passed twice to the listener, so the listener can reach
		// onActivationFailed and applyConfiguration on it.
		TraggaResponseListener validApiKeyListener = new TraggaResponseListener(this, this);
		ServerCalls.getInstance(this)
				.validateApiKey(validApiKeyListener);
	}

	/**
	 * The key is marked invalid before the pause, so it is stored even if pausing or the listener
	 * call throws.
	 */
	void onActivationFailed(int failedReason)
	{
		SettingsStore.getInstance(this)
				.setValidApiKey(false);

		try
		{
			SdkController.pause(this);
			Valterex.getInstance(this)
					.getListener()
					.activationFailed(failedReason);
		}
		catch (Exception e)
		{
			EventLogger.logException(e);
		}
	}

	/**
	 * Top-level keys are not read; every setting comes from the nested configuration object. Each
	 * optional key has a default, so a missing key changes the stored setting to that default
	 * rather than leaving the old value.
	 */
	void applyConfiguration(JSONObject jsonObject)
			throws Exception
	{
		
		EventLogger.logDebug(jsonObject.toString());

		// Throws JSONException when configuration is missing, which ends the method before any
		// setting is written and propagates to the caller.
		jsonObject = jsonObject.getJSONObject("configuration");

		boolean transportModePredictionEnabled = false;
		boolean transportModePredictionInAccelerationEnabled = false;
		boolean transportModePredictionInRotationEnabled = false;
		boolean transportModePredictionInRotationWithGravEnabled = false;
		boolean transportModePredictionInRotationWithGravGeomagneticEnabled = false;
		boolean transportModePredictionInRotationAzimuthPitchRollEnabled = false;
		boolean transportModePredictionInPressureEnabled = false;

		int transportModePredictionAccelerationFrequency;
		int transportModePredictionRotationFrequency;
		int transportModePredictionRotationWithGravFrequency;
		int transportModePredictionRotationWithGravGeomagneticFrequency;
		int transportModePredictionRotationEulerAzimuthPitchRollFrequency;
		int transportModePredictionPressureFrequency;

		int transportModePredictionTimeSeriesInterval = 120;
		int transportModePredictionDelay = 300;

		final SettingsStore settings = SettingsStore.getInstance(this);

		try
		{
			// Read with getLong, so a missing key throws and leaves the stored trip recording
			// setting unchanged; only a value of exactly 1 enables it.
			long staminaEnabled = jsonObject.getLong("trip_recording_enabled");

			boolean tripRecordingEnabled = (staminaEnabled == 1);
			settings.setServerTripRecordingEnabled(tripRecordingEnabled);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		try
		{
			long batteryStatusReportEnabled = jsonObject.getLong("battery_level_reporting_enabled");
			// Both keys are required; if either is missing the whole battery block is skipped and
			// the current alarm stays as it is.
			long interval = jsonObject.getLong("battery_level_reporting_interval");

			if (batteryStatusReportEnabled == 1)
			{
				long existing = settings.getBatteryReportingInterval();

				// Rescheduling only when the interval differs avoids resetting an alarm already
				// running at that interval, e.g. existing 600 and new 600 leaves it untouched.
				if (existing != interval)
				{
					TimeFormatter.scheduleBatteryReporting(this, interval);
				}
			}
			else
			{
				AlarmScheduler.cancelBatteryStatusCheck(this);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		try
		{
			// A missing check_sony_stamina_mode key reads as 0.
			if (TimeFormatter.isSonyDevice())
			{
				long staminaMode = jsonObject.optLong("check_sony_stamina_mode", 0);
				

				// Changes happen only on a transition: enabling registers the screen receiver
				// once, disabling unregisters it and cancels any pending stamina check, and a
				// repeated value does nothing.
				if (staminaMode == 1)
				{
					if (!settings.isSonyStaminaEnabled())
					{
						settings.setSonyStaminaEnabled(true);
						ScreenOnOffReceiver.register(getApplicationContext());

					}
				}
				else if (settings.isSonyStaminaEnabled())
				{
					settings.setSonyStaminaEnabled(false);
					ScreenOnOffReceiver.unregister(this);
					AlarmScheduler.cancelStaminaCheck(this);

				}
			}
		}

		catch (Exception e)
		{
			e.printStackTrace();
		}

		
		// Vacated, searching and parked detection default to enabled when absent, while
		// device-orientation usage defaults to disabled; only a value of exactly 1 counts as
		// enabled.
		final boolean vacatedDetection = jsonObject.optLong("vacated_detection_enabled", 1) == 1;
		settings.setVacatedDetectionEnabled(vacatedDetection);

		final boolean searchDetection = jsonObject.optLong("searching_detection_enabled", 1) == 1;
		settings.setSearchDetectionEnabled(searchDetection);

		final boolean parkedDetection = jsonObject.optLong("parked_detection_enabled", 1) == 1;
		settings.setParkedDetectionEnabled(parkedDetection);

		final boolean useDeviceUsage = jsonObject.optLong("vehicle_detection_check_device_orientation_for_usage_enabled", 0) == 1;
		settings.setDeviceUsageEnabled(useDeviceUsage);

		// The default is one hour.
		final long tripMaxLength = 1000 * jsonObject.optLong("trip_recording_max_recording_time", 3600);
		settings.setTripRecordingMaxMillis(tripMaxLength);

		// Server Transport Mode Prediction Config Enabled
		transportModePredictionEnabled = jsonObject.optLong("server_transport_mode_prediction_enabled", 0) == 1;
		// Both values are seconds; a missing key gives 120 seconds of recording and a 300 second
		// delay.
		transportModePredictionTimeSeriesInterval = jsonObject.optInt("server_transport_mode_prediction_recording_length_seconds", 120);
		transportModePredictionDelay = jsonObject.optInt("server_transport_mode_prediction_interval_delay_seconds", 300);
		settings.setBooleanSetting("server_transport_mode_prediction_enabled", transportModePredictionEnabled);
		settings.setIntSetting("server_transport_mode_prediction_recording_length_seconds", transportModePredictionTimeSeriesInterval);
		settings.setIntSetting("server_transport_mode_prediction_interval_delay_seconds", transportModePredictionDelay);

		// Server Transport Mode Prediction Config Linear Acceleration
		transportModePredictionInAccelerationEnabled = jsonObject.optLong("server_transport_mode_prediction_acceleration_enabled", 0) == 1;
		// Each sensor frequency is read as a double, defaulting to 10.0, and converted to the
		// stored int by TimeFormatter.frequencyOrDefault with 10 as its fallback.
		double freq = jsonObject.optDouble("server_transport_mode_prediction_acceleration_frequency", 10.0);
		transportModePredictionAccelerationFrequency = TimeFormatter.frequencyOrDefault(freq, 10L);
		settings.setBooleanSetting("server_transport_mode_prediction_acceleration_enabled", transportModePredictionInAccelerationEnabled);
		settings.setIntSetting("server_transport_mode_prediction_acceleration_frequency", transportModePredictionAccelerationFrequency);

		// Server Transport Mode Prediction Config Rotation Rate
		transportModePredictionInRotationEnabled = jsonObject.optLong("server_transport_mode_prediction_rotation_enabled", 0) == 1;
		freq = jsonObject.optDouble("server_transport_mode_prediction_rotation_frequency", 10.0);
		transportModePredictionRotationFrequency = TimeFormatter.frequencyOrDefault(freq, 10L);
		settings.setBooleanSetting("server_transport_mode_prediction_rotation_enabled", transportModePredictionInRotationEnabled);
		settings.setIntSetting("server_transport_mode_prediction_rotation_frequency", transportModePredictionRotationFrequency);

		// Server Transport Mode Prediction Config Rotation Vector and
		// Geomagnetic Rotation Vector
		transportModePredictionInRotationWithGravEnabled = jsonObject.optLong("server_transport_mode_prediction_rotation_vector_enabled", 0) == 1;
		freq = jsonObject.optDouble("server_transport_mode_prediction_rotation_vector_frequency", 10.0);
		transportModePredictionRotationWithGravFrequency = TimeFormatter.frequencyOrDefault(freq, 10L);
		settings.setBooleanSetting("server_transport_mode_prediction_rotation_vector_enabled", transportModePredictionInRotationWithGravEnabled);
		settings.setIntSetting("server_transport_mode_prediction_rotation_vector_frequency", transportModePredictionRotationWithGravFrequency);

		transportModePredictionInRotationWithGravGeomagneticEnabled = jsonObject.optLong("server_transport_mode_prediction_geomagnetic_rotation_vector_enabled", 0) == 1;
		freq = jsonObject.optDouble("server_transport_mode_prediction_geomagnetic_rotation_vector_frequency", 10.0);
		transportModePredictionRotationWithGravGeomagneticFrequency = TimeFormatter.frequencyOrDefault(freq, 10L);
		settings.setBooleanSetting("server_transport_mode_prediction_geomagnetic_rotation_vector_enabled", transportModePredictionInRotationWithGravGeomagneticEnabled);
		settings.setIntSetting("server_transport_mode_prediction_geomagnetic_rotation_vector_frequency", transportModePredictionRotationWithGravGeomagneticFrequency);

		// Game Rotation Vector
		transportModePredictionInRotationAzimuthPitchRollEnabled = jsonObject.optLong("server_transport_mode_prediction_game_rotation_vector_enabled", 0) == 1;
		freq = jsonObject.optDouble("server_transport_mode_prediction_game_rotation_vector_frequency", 10.0);
		transportModePredictionRotationEulerAzimuthPitchRollFrequency = TimeFormatter.frequencyOrDefault(freq, 10L);
		settings.setBooleanSetting("server_transport_mode_prediction_game_rotation_vector_enabled", transportModePredictionInRotationAzimuthPitchRollEnabled);
		settings.setIntSetting("server_transport_mode_prediction_game_rotation_vector_frequency", transportModePredictionRotationEulerAzimuthPitchRollFrequency);

		// Azimuth Pitch Roll

		transportModePredictionInRotationAzimuthPitchRollEnabled = jsonObject.optLong("server_transport_mode_prediction_azimuth_pitch_roll_enabled", 0) == 1;
		freq = jsonObject.optDouble("server_transport_mode_prediction_azimuth_pitch_roll_frequency", 10.0);
		transportModePredictionRotationEulerAzimuthPitchRollFrequency = TimeFormatter.frequencyOrDefault(freq, 10L);
		settings.setBooleanSetting("server_transport_mode_prediction_azimuth_pitch_roll_enabled", transportModePredictionInRotationAzimuthPitchRollEnabled);
		settings.setIntSetting("server_transport_mode_prediction_azimuth_pitch_roll_frequency", transportModePredictionRotationEulerAzimuthPitchRollFrequency);

		// Server Transport Mode Prediction Config Pressure
		transportModePredictionInPressureEnabled = jsonObject.optLong("server_transport_mode_prediction_pressure_enabled", 0) == 1;
		freq = jsonObject.optDouble("server_transport_mode_prediction_pressure_frequency", 10.0);
		transportModePredictionPressureFrequency = TimeFormatter.frequencyOrDefault(freq, 10L);
		settings.setBooleanSetting("server_transport_mode_prediction_pressure_enabled", transportModePredictionInPressureEnabled);
		settings.setIntSetting("server_transport_mode_prediction_pressure_frequency", transportModePredictionPressureFrequency);

		// Read by ValterexCellManager.onStartCommand to decide whether to listen for cell location
		// changes.
		final boolean enableCellAndGeofenceInHighPrecision = jsonObject.optLong("cell_change_and_geofencing_in_high_precision_mode_enabled", 0) == 1;
		settings.setCellChangeGeofencingEnabled(enableCellAndGeofenceInHighPrecision);

		// When the delay is changed we want to update the location tracking.
		final long tmpDelay = jsonObject.optLong("activity_recognition_delay", 3);
		long oldDelay = settings.getActivityRecognitionDelay();

		// Location tracking is restarted only when the delay actually changed and full precision
		// is active, e.g. old 3 and new 5 in full precision restarts it, while the same change in
		// another mode only stores 5.
		if (tmpDelay != oldDelay && settings.isFullPrecision())
		{
			SdkController.sendState(this, "activity_recognition_delay_changed_on_server");
			// The new delay is stored before startLocationTracking runs, so tracking restarts with
			// the updated value.
			settings.setActivityRecognitionDelay(tmpDelay);

			SdkController.startLocationTracking(this);
		}
		else
		{
			settings.setActivityRecognitionDelay(tmpDelay);
		}
	}

	private void reportBatteryStatus(Intent intent)
	{
		final SettingsStore setting = SettingsStore.getInstance(getApplicationContext());

		// Registering a null receiver for the sticky battery broadcast returns the last battery
		// intent without subscribing to later ones.
		Intent iBatteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		float batteryPct = 0.0F;
		int level = iBatteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = iBatteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		// Level over scale as a percentage, e.g. level 45 and scale 50 gives 90.0.
		batteryPct = level / (float) scale * 100;

		// A negative start level means no baseline yet: the first call only records the level and
		// time and sends nothing.
		if (setting.getBatteryStartLevel() < 0)
		{
			setting.setBatteryStartTime(System.currentTimeMillis());
			setting.setBatteryStartLevel(batteryPct);
		}
		else
		{
			int status = iBatteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

			// Counts as charging when the status is CHARGING or FULL.
			boolean isCharging = !(status != BatteryManager.BATTERY_STATUS_CHARGING && status != BatteryManager.BATTERY_STATUS_FULL);
			boolean chargingOrPausedWhileCharging = false;

			// Charged at some point since the start time.
			if (setting.getLastChargingTime() >= setting.getBatteryStartTime() && setting.getLastChargingTime() <= System.currentTimeMillis())
			{
				chargingOrPausedWhileCharging = true;

			}

			// Defaults to 0, which matches no case below and leaves the health name empty; a
			// health value not listed also gives an empty name.
			int batteryHealth = iBatteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
			String healthName = "";

			switch (batteryHealth)
			{
				case BatteryManager.BATTERY_HEALTH_DEAD:
					healthName = "dead";
					break;
				case BatteryManager.BATTERY_HEALTH_GOOD:
					healthName = "good";
					break;
				case BatteryManager.BATTERY_HEALTH_OVERHEAT:
					healthName = "overheat";
					break;
				case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
					healthName = "over voltage";
					break;
				case BatteryManager.BATTERY_HEALTH_UNKNOWN:
					healthName = "unknown";
					break;
				case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
					healthName = "unspecified failure";
					break;
			}

			BatteryLevelEvent event = new BatteryLevelEvent();

			event.startLevel = setting.getBatteryStartLevel();
			event.currentLevel = batteryPct;
			// Milliseconds since the baseline divided down to seconds, e.g. 905,400 ms becomes
			// 905.
			event.elapsedSeconds = System.currentTimeMillis() - setting.getBatteryStartTime();
			event.elapsedSeconds /= 1000L;
			event.charging = isCharging || chargingOrPausedWhileCharging ? 1 : 0;
			event.deviceState = TimeFormatter.getDeviceState(getApplicationContext());
			event.health = healthName;
			event.technology = iBatteryStatus.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
			event.trackingRunning = SdkController.isCellTrackingRunning(this) ? 1 : 0;

			// The baseline moves to the current reading after each report, so the next report
			// covers only the time since this one.
			setting.setBatteryStartTime(System.currentTimeMillis());
			setting.setBatteryStartLevel(batteryPct);
			ServerCalls.getInstance(this)
					.sendBatteryLevel(event);
		}
	}
}
