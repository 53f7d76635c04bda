/*
 * Watches screen on and off broadcasts to drive a delayed stamina check. When the screen turns off
 * while the device is not charging, an alarm is scheduled five seconds later; turning the screen
 * back on cancels that alarm and asks SdkController to log the stamina mode. register and
 * unregister share one static receiver instance, so the same object is registered and later
 * removed.
 */
package mobi.valterex.sdk.detection.recievers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import mobi.valterex.sdk.SdkController;
import mobi.valterex.sdk.common.AlarmScheduler;
import mobi.valterex.sdk.common.EventLogger;
import mobi.valterex.sdk.common.TimeFormatter;

public class ScreenOnOffReceiver
		extends BroadcastReceiver
{

	/**
	 * Created lazily by register and reused on later calls; unregister does nothing if register
	 * was never called.
	 */
	private static ScreenOnOffReceiver instance;

	public static void register(Context context)
	{
		if (instance == null)
		{
			instance = new ScreenOnOffReceiver();
		}

		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);

		context.registerReceiver(instance, intentFilter);
	}

	public static void unregister(Context context)
	{
		if (instance != null)
		{
			context.unregisterReceiver(instance);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();

			if (Intent.ACTION_SCREEN_OFF.equals(action))
			{
				onScreenOff(context);
			}
			else if (Intent.ACTION_SCREEN_ON.equals(action))
			{
				onScreenOn(context);
			}
		}
	}

	private void onScreenOn(Context context)
	{
		EventLogger.logDebug("android.intent.action.SCREEN_ON");
		// Cancelling here means a check scheduled at screen-off only runs if the screen stays off
		// for the full delay.
		AlarmScheduler.cancelStaminaCheck(context);
		SdkController.logStaminaMode(context.getApplicationContext());
	}

	private void onScreenOff(Context context)
	{
		EventLogger.logDebug("android.intent.action.SCREEN_OFF" + " and device is" + (TimeFormatter.isCharging(context) ? " " : "Not ") + " Charging");
		// Device is charging, we don't need to check.
		if (!TimeFormatter.isCharging(context))
		{
			// 5000 ms delay, so a screen that is off for only a few seconds never reaches the
			// check.
			AlarmScheduler.scheduleStaminaCheck(context, 5000L);
		}

	}
}
