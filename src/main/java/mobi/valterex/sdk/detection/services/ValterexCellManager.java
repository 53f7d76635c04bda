/*
 * Long-running service that hosts cell-based detection. onCreate registers a local receiver for
 * the two STMP start and stop actions and, when server trip recording is enabled, obtains a
 * usage-pattern receiver from the timer. onStartCommand, only when auto detection is on, listens
 * for cell location changes, registers the screen receiver on Sony devices with stamina checks,
 * and posts a TripPauseChecker after ten seconds. onSessionComplete sends a finished sensor
 * session to the server for transport mode prediction, and onDestroy undoes each registration in
 * its own try block so one failure does not skip the rest.
 */
package mobi.valterex.sdk.detection.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import mobi.valterex.sdk.ParkingCallbacks;
import mobi.valterex.sdk.app.test.TestAppLog;
import mobi.valterex.sdk.common.AlarmScheduler;
import mobi.valterex.sdk.common.EventLogger;
import mobi.valterex.sdk.common.TimeFormatter;
import mobi.valterex.sdk.detection.recievers.ScreenOnOffReceiver;
import mobi.valterex.sdk.detection.recievers.UsagePatternReceiver;

import unnamed.RecordingResult;
import unnamed.RecordingState;
import unnamed.ServerCalls;
import unnamed.SessionListener;
import unnamed.SettingsStore;
import unnamed.TransportSensorController;

public class ValterexCellManager
		extends Service
		implements SessionListener
{

	/**
	 * 10,000 ms, i.e. the TripPauseChecker runs ten seconds after each start command that
	 * schedules it.
	 */
	private static final long ANALYSIS_DELAY_MS = 10000;
	private UsagePatternReceiver usagePatternReceiver;
	Handler handler;
	TelephonyManager telephonyManager;
	Context context;
	Handler callbackHandler = new Handler();
	/**
	 * Registered in onStartCommand and removed in onDestroy by listening with LISTEN_NONE.
	 */
	final PhoneStateListener phoneListener = new CellChangeListener(this);
	TransportSensorController sensorController;
	/**
	 * Registered with LocalBroadcastManager, so it only hears the STMP actions sent inside this
	 * app.
	 */
	private BroadcastReceiver localReceiver = new StmpReceiver(this);

	public ValterexCellManager()
	{
		super();
	}

	/**
	 * Returns false only for a null context; otherwise it reports true once the start request is
	 * sent, not whether the service actually started.
	 */
	public static boolean startService(Context context)
	{
		boolean startMainService = false;

		if (context != null)
		{
			//Start the Valterex service
			context.startService(new Intent(context, ValterexCellManager.class));
			startMainService = true;
		}

		return startMainService;
	}

	/**
	 * A null context throws NullPointerException from the call below, as the throws clause
	 * declares.
	 */
	public static void stopService(Context context)
			throws NullPointerException
	{
		context.stopService(new Intent(context, ValterexCellManager.class));
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Binding is not supported; the service is only used through startService.
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		this.context = this;
		try
		{
			// Unregistering before registering means a receiver left registered from an earlier
			// instance is dropped first; the exception when it was not registered is caught.
			LocalBroadcastManager.getInstance(this)
					.unregisterReceiver(localReceiver);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			IntentFilter localIntentFilter = new IntentFilter();
			localIntentFilter.addAction("mobi.valterex.sdk.LBA_START_STMP");
			localIntentFilter.addAction("mobi.valterex.sdk.LBA_STOP_STMP");

			LocalBroadcastManager.getInstance(this)
					.registerReceiver(localReceiver, localIntentFilter);
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}

		try
		{
			if (SettingsStore.getInstance(this)
					.isServerTripRecordingEnabled())
			{
				// Left null when server trip recording is disabled; onDestroy then tries to
				// unregister null, and the resulting exception is caught.
				usagePatternReceiver = ParkingCallbacks.getInstance()
						.getTimer()
						.createUsagePatternReceiver(this);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		EventLogger.logStmp("++ ValterexCellManager.onCreate()");
	}

	@Override
	public void onDestroy()
	{
		EventLogger.logDebug("ValterexCellManager Destroyed ");

		try
		{
			// telephonyManager stays null if onStartCommand never started listening, so this
			// throws and the exception is caught.
			telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			this.unregisterReceiver(usagePatternReceiver);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			LocalBroadcastManager.getInstance(this)
					.unregisterReceiver(localReceiver);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			// The same condition as in onStartCommand, so the screen receiver is only unregistered
			// in the case where it was registered.
			if (TimeFormatter.isSonyDevice() && SettingsStore.getInstance(getApplicationContext())
					.isSonyStaminaEnabled())
			{
				ScreenOnOffReceiver.unregister(getApplicationContext());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			if (handler != null)
			{
				// Removes the pending TripPauseChecker so it cannot run after the service is gone.
				handler.removeCallbacksAndMessages(null);
				handler = null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		try
		{
			if (callbackHandler != null)
			{
				callbackHandler.removeCallbacksAndMessages(null);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final SettingsStore settings = SettingsStore.getInstance(getApplicationContext());

		// With auto detection off, the command does nothing except keep the service sticky.
		if (settings.isAutoDetection())
		{
			final boolean isReducedPrecision = settings.isReducedPrecision();
			final boolean isCellChangeGeofence = settings.isCellChangeGeofencingEnabled();

			// Cell location updates are only needed in reduced precision or when cell-change
			// geofencing is enabled; otherwise telephonyManager is never assigned.
			if (isReducedPrecision || isCellChangeGeofence)
			{
				telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
				telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CELL_LOCATION);
			}

			if (TimeFormatter.isSonyDevice() && settings.isSonyStaminaEnabled())
			{
				EventLogger.logDebug("Is Sony device " + TimeFormatter.isSonyDevice());
				ScreenOnOffReceiver.register(getApplicationContext());
			}

			if (SettingsStore.getInstance(this)
					.isServerTripRecordingEnabled())
			{
				// A new Handler is created on each start command, so a repeated start replaces the
				// field while an earlier posted task may still be pending on the old handler.
				handler = new Handler();
				handler.postDelayed(createDelayedTask(), ANALYSIS_DELAY_MS);
			}
		}

		// START_STICKY asks the system to recreate the service after it is killed, which then runs
		// onCreate and onStartCommand again.
		return START_STICKY;
	}

	final Runnable createDelayedTask()
	{
		return new TripPauseChecker(this);
	}

	@Override
	public void onSessionComplete(RecordingState recordingState, RecordingResult sessionResult)
	{
		try
		{
			EventLogger.logStmp("Sensors RecordingDone");

			// A vacated result also schedules the STMP wait alarm before the server call is made.
			if (recordingState == RecordingState.VACATED)
			{
				AlarmScheduler.scheduleStmpCallWait(this);
			}

			// Receives the server's answer together with the recording state that produced it.
			StmpResponseListener sensorFinishedListener = new StmpResponseListener(this, recordingState);

			TestAppLog.sendSTMPLog("Sending STMP Server Call...");
			// A null sessionResult throws here; the exception is printed and no request is sent.
			ServerCalls
					.getInstance(this)
					.sendTransportModePrediction(sessionResult.toJson(), sensorFinishedListener);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		EventLogger.logStmp("-- ValterexCellManager.onLowMemory");
	}
}
