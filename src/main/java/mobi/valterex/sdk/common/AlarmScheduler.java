/*
 * Wraps AlarmManager: each public method builds a PendingIntent for ValterexService or
 * ValterexComService carrying one action, then sets, repeats or cancels an alarm on the
 * elapsedRealtime clock. Alarms differ only by target class and action. Scheduling an action again
 * therefore replaces its pending alarm, and cancelling one leaves the others alone.
 * scheduleStmpCallWait pairs with rescheduleAlarm, and the battery reports pair with their stored
 * interval in SettingsStore.
 */
package mobi.valterex.sdk.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import mobi.valterex.sdk.detection.services.ValterexComService;
import mobi.valterex.sdk.detection.services.ValterexService;
import unnamed.SettingsStore;

/**
 * The SDK's alarms: each starts ValterexService or ValterexComService with its action.
 */
public final class AlarmScheduler {

    /** Device usage is checked this often while driving. */
    private static final long USAGE_CHECK_INTERVAL_MS = 60 * 1000L;
    /** How long the vacate waits for the transport mode prediction. */
    private static final long STMP_CALL_WAIT_MS = 2 * 60 * 1000L;

    private AlarmScheduler() {
    }

    public static void scheduleLicenseCheck(Context context, long firstDelayMs, long intervalMs) {
        setRepeating(context, comService(context, ValterexComService.ACTION_LICENSE_CHECK), firstDelayMs, intervalMs);
    }

    public static void cancelLicenseCheck(Context context) {
        cancel(context, comService(context, ValterexComService.ACTION_LICENSE_CHECK));
    }

    public static void scheduleParkingConfirmation(Context context, long delayMs) {
        set(context, service(context, ValterexService.ACTION_PARKING_CONFIRMED), delayMs);
    }

    public static void cancelParkingConfirmation(Context context) {
        cancel(context, service(context, ValterexService.ACTION_PARKING_CONFIRMED));
    }

    public static void startUsageCheck(Context context) {
        // The first check runs one minute from now, then every minute until cancelUsageCheck.
        setRepeating(context, service(context, ValterexService.ACTION_USER_DEVICE_USAGE_CHECK), USAGE_CHECK_INTERVAL_MS, USAGE_CHECK_INTERVAL_MS);
    }

    public static void cancelUsageCheck(Context context) {
        cancel(context, service(context, ValterexService.ACTION_USER_DEVICE_USAGE_CHECK));
    }

    /**
     * The due time is noted, so a check held back by the device shows as overdue.
     */
    public static void scheduleStaminaCheck(Context context, long delayMs) {
        // The stored due time is in wall-clock milliseconds (System.currentTimeMillis), unlike the
        // alarm itself, which is set on elapsedRealtime.
        ParkingState.getInstance().setStaminaCheckDue(System.currentTimeMillis() + delayMs);
        set(context, service(context, ValterexService.SONY_STAMINA_CHECK_ACTION), delayMs);
    }

    public static void cancelStaminaCheck(Context context) {
        cancel(context, service(context, ValterexService.SONY_STAMINA_CHECK_ACTION));
    }

    public static void scheduleTripRecorderPause(Context context, long delayMs) {
        set(context, service(context, ValterexService.ACTION_TRIP_RECORDER_PAUSE), delayMs);
    }

    public static void cancelTripRecorderPause(Context context) {
        cancel(context, service(context, ValterexService.ACTION_TRIP_RECORDER_PAUSE));
    }

    public static void scheduleStmpCallWait(Context context) {
        set(context, service(context, ValterexService.ACTION_ALARM_STMP_CALL_WAIT_OVER), STMP_CALL_WAIT_MS);
    }

    /**
     * Takes back the wait for the transport mode prediction once the server has answered.
     */
    public static void rescheduleAlarm(Context context) {
        // Cancelling both the alarm and its PendingIntent keeps ACTION_ALARM_STMP_CALL_WAIT_OVER
        // from being delivered. If no wait was scheduled, nothing happens.
        cancel(context, service(context, ValterexService.ACTION_ALARM_STMP_CALL_WAIT_OVER));
    }

    static void scheduleBatteryStatusCheck(Context context, long intervalMs) {
        // Package-private, so only classes in this package schedule the reports; the first one
        // runs one interval from now.
        setRepeating(context, comService(context, ValterexComService.ACTION_TRANSMIT_BATTERY_STATUS), intervalMs, intervalMs);
    }

    /**
     * The stored interval is cleared too, so the same interval later schedules the reports again.
     */
    public static void cancelBatteryStatusCheck(Context context) {
        SettingsStore.getInstance(context).setBatteryReportingInterval(0);
        cancel(context, comService(context, ValterexComService.ACTION_TRANSMIT_BATTERY_STATUS));
    }

    private static PendingIntent service(Context context, String action) {
        Intent intent = new Intent(context, ValterexService.class).setAction(action);
        // FLAG_UPDATE_CURRENT reuses an existing matching PendingIntent, so cancel finds the same
        // object again. All alarms share request code 0.
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent comService(Context context, String action) {
        Intent intent = new Intent(context, ValterexComService.class).setAction(action);
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static AlarmManager alarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private static void set(Context context, PendingIntent operation, long delayMs) {
        // ELAPSED_REALTIME_WAKEUP counts time spent in deep sleep and wakes the device when the
        // alarm is due. The alarm fires once, at or after elapsedRealtime() + delayMs. For
        // example, a delayMs of 120000 fires about two minutes later, even with the screen off.
        alarmManager(context).set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMs, operation);
    }

    private static void setRepeating(Context context, PendingIntent operation, long firstDelayMs, long intervalMs) {
        // Repeats every intervalMs after the first delay until cancelled. The system may batch the
        // repeats, so the intervals are not exact.
        alarmManager(context).setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + firstDelayMs, intervalMs, operation);
    }

    private static void cancel(Context context, PendingIntent operation) {
        alarmManager(context).cancel(operation);
        // Cancelling the PendingIntent too invalidates it, so the next service() call builds a
        // fresh one.
        operation.cancel();
    }
}
