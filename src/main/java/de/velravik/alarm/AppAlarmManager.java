package de.velravik.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import de.velravik.util.Log;

import java.util.Calendar;

/**
 * Class to set additional alarms.
 */
public class AppAlarmManager {
	
	/**
	 * Alarm ids double as request keys: each id is written into the intent extra and data URI, and
	 * ReceiveAlarmIntentService switches on these same literal values.
	 */
	public static final int ALARM_GEOFENCE_HOME_START 	= 1001;
	public static final int ALARM_GEOFENCE_HOME_END 	= 1002;
	public static final int ALARM_GEOFENCE_WORK_START 	= 1003;
	public static final int ALARM_GEOFENCE_WORK_END 	= 1004;
	
	/****************************************************************
	 * cancels all alarms
	 * @param context
	 ****************************************************************/
	public static void cancelAllAlarms(Context context) {
		Log.i("AppAlarmManager", "cancelAllAlarms");
		cancelAlarm(context, ALARM_GEOFENCE_HOME_START);
		cancelAlarm(context, ALARM_GEOFENCE_HOME_END);
		cancelAlarm(context, ALARM_GEOFENCE_WORK_START);
		cancelAlarm(context, ALARM_GEOFENCE_WORK_END);
	}
	
	/****************************************************************
	 * canceling of daily alarms 
	 * @param context
	 * @param id				id of alarm for cancel
	 ****************************************************************/
	public static void cancelAlarm(Context context, int id) {
		if(context != null) {
			Log.i("AppAlarmManager", "cancelAlarm " + id);
			Intent intent = new Intent(context, ReceiveAlarmIntentService.class);
			intent.putExtra("ID", id);
			
			// The data URI makes each alarm's intent distinct per id; extras alone don't make
			// PendingIntents differ, so without it all alarms would share one PendingIntent.
			intent.setData(Uri.parse("myalarms://" + id));
			
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// Cancel only matches if the intent is built exactly as in addDailyAlarm (same
			// component, data and request code 0).
			alarmManager.cancel(PendingIntent.getService(context, 0, intent, 0));
		}
	}
	
	/****************************************************************
	 * add an alarm value at a specific time
	 * @param context
	 * @param hour 				hour of the wake up
	 * @param minute 			minute of the wake up
	 * @param id				id of the alarm (for cancel)
	 ****************************************************************/
	public static void addDailyAlarm(Context context, int hour, int minute, int id) {
		if(context != null) {
			Log.i("AppAlarmManager", "addDailyAlarm " + hour + ":" + minute + " id " + id);
			Intent intent = new Intent(context, ReceiveAlarmIntentService.class);
			intent.putExtra("ID", id);
			
			intent.setData(Uri.parse("myalarms://" + id));
	
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			
			// If hour:minute already passed today, the first alarm is moved to the same time
			// tomorrow. Seconds and milliseconds are kept from the current time.
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			calendar.set(Calendar.HOUR_OF_DAY, hour);
			calendar.set(Calendar.MINUTE, minute);
			if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
				calendar.add(Calendar.DAY_OF_MONTH, 1);
			}
			// Inexact repeating, so delivery may drift from the set time; the interval is one day.
			alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, 
					PendingIntent.getService(context, 0, intent, 0));
		}
	}
}
