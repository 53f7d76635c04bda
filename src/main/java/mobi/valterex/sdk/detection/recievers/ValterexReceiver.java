/*
 * Reacts to system broadcasts by keeping tracking in step with device state: location provider and
 * airplane mode changes pause or resume tracking when auto detection is on, power plug events
 * store the time, a stamina setting change resumes tracking, and boot or a replacement of this app
 * restarts Valterex. Every branch runs inside one try block, so any exception is logged and the
 * broadcast is dropped without crashing the receiver.
 */
package mobi.valterex.sdk.detection.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import mobi.valterex.sdk.Valterex;
import mobi.valterex.sdk.SdkController;
import mobi.valterex.sdk.common.EventLogger;
import mobi.valterex.sdk.common.TimeFormatter;

import unnamed.SettingsStore;

public class ValterexReceiver
		extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{

		if (intent != null)
		{
			try
			{
				String action = intent.getAction();

				if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(action))
				{
					onLocationProvidersChanged(context);
				}
				else if (Intent.ACTION_POWER_CONNECTED.equals(action) || Intent.ACTION_POWER_DISCONNECTED.equals(action))
				{
					// Both connect and disconnect record the same timestamp; ValterexComService
					// later compares it with the battery baseline time.
					recordPowerEvent(context);
				}
				else if ("com.sonymobile.SUPER_STAMINA_SETTING_CHANGED".equals(action))
				{
					onSuperStaminaChanged(context);
				}
				else if (Intent.ACTION_PACKAGE_REPLACED.equals(action))
				{
					// PACKAGE_REPLACED fires for every updated app, so the restart happens only
					// when the data URI's package matches this app (compared ignoring case).
					if (intent.getData()
							.getSchemeSpecificPart()
							.equalsIgnoreCase(context.getPackageName()))
					{
						Valterex.getInstance(context)
								.restart();
					}
				}
				else if (action.equals(Intent.ACTION_BOOT_COMPLETED))
				{
					EventLogger.logDebug("*** ValterexReceiver - Boot Complete ***");
					Valterex.getInstance(context)
							.restart();
				}
				else if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action))
				{
					EventLogger.logDebug("ValterexReceiver - ACTION_AIRPLANE_MODE_CHANGED");
					onAirplaneModeChanged(context);
				}
			}
			catch (Exception e)
			{
				EventLogger.logException(e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Pauses tracking when airplane mode is on and resumes it when airplane mode is off.
	 */
	private void onAirplaneModeChanged(Context context) throws Exception
	{
		SettingsStore settings = SettingsStore.getInstance(context);
		if (settings.isAutoDetection())
		{

			// true when airplane mode is now off, i.e. the radios came back on.
			boolean switchedOn = !TimeFormatter.isAirplaneModeOn(context);

			// Checking the running state first means pause and resume are only called when they
			// change something, so repeated broadcasts are harmless.
			boolean isSdkOn = SdkController.isCellTrackingRunning(context);

			if (switchedOn)
			{
				if (!isSdkOn)
				{
					TimeFormatter.log("ACTION_AIRPLANE_MODE_CHANGED - Resuming");
					SdkController.resume(context);
				}
			}
			else
			{
				if (isSdkOn)
				{
					TimeFormatter.log("ACTION_AIRPLANE_MODE_CHANGED - Pausing");
					SdkController.pause(context);
				}
			}

		}

	}

	/**
	 * Resumes tracking whenever it is not running; unlike the other handlers this does not check
	 * the auto detection setting.
	 */
	private void onSuperStaminaChanged(Context context)
	{
		EventLogger.logDebug("com.sonymobile.SUPER_STAMINA_SETTING_CHANGED");
		boolean isSdkOn = SdkController.isCellTrackingRunning(context);

		if (!isSdkOn)
		{
			SdkController.resume(context);
		}
	}

	/**
	 * With GPS on and auto detection on, stopped tracking is resumed; with GPS off and auto
	 * detection on, running tracking is paused. When auto detection is off the change is only
	 * logged and tracking is left as it is.
	 */
	public void onLocationProvidersChanged(Context context) throws Exception
	{
		TimeFormatter.log("TraggaOnOff", "Location PROVIDERS_CHANGED Reciever Triggered");

		if (TimeFormatter.isGpsEnabled(context))
		{

			if (SettingsStore.getInstance(context)
					.isAutoDetection())
			{
				TimeFormatter.log("TraggaOnOff", "GPS On - Algo On");

				//Restart valterex if the service is stopped.
				if (!SdkController.isCellTrackingRunning(context))
				{
					SdkController.resume(context);
					TimeFormatter.log("TraggaOnOff", "ValteRex Algo has been started.");
				}
			}
			else
			{
				TimeFormatter.log("TraggaOnOff", "GPS On - Algo Off");
			}

		}
		else
		{
			if (SettingsStore.getInstance(context)
					.isAutoDetection())
			{
				TimeFormatter.log("TraggaOnOff", "GPS Off - Algo On");

				if (SdkController.isCellTrackingRunning(context))
				{
					SdkController.pause(context);
					TimeFormatter.log("TraggaOnOff", "ValteRex Algo has been stopped.");

				}
			}
			else
			{
				TimeFormatter.log("TraggaOnOff", "GPS Off - Algo Off");
			}
		}

	}

	/**
	 * Stores only the time of the event, not whether power was connected or disconnected.
	 */
	public void recordPowerEvent(Context context)
	{
		SettingsStore.getInstance(context.getApplicationContext())
				.setLastChargingTime(System.currentTimeMillis());
	}
}
