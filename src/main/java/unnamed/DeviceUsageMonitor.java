/*
 * Counts screen-on periods, screen-on time and unlocks between startMonitoring and stopMonitoring,
 * from the intents fed to handleUsageIntent. It also tracks a low-battery flag whether or not
 * monitoring runs. Every method that touches state is synchronized, so broadcasts and the start
 * and stop calls may come from different threads. The caller passes every timestamp and nothing
 * here reads the clock, so all times must share one base in milliseconds; the summary divides them
 * by 1000.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import mobi.valterex.sdk.detection.recievers.UsagePatternReceiver;

/**
 * Counts how the device is used (screen on, unlocks) from the vacate to the parking, from the
 * broadcasts that its UsagePatternReceiver forwards; also notes low battery broadcasts.
 */
public class DeviceUsageMonitor {

    private boolean monitoring;
    private boolean batteryLow;
    private long startTime;
    /**
     * Time of the last screen-on while the screen is still on, 0 while it is off; 0 is the marker,
     * so a real timestamp of 0 would count as off.
     */
    private long screenOnSince;
    private long screenOnMillis;
    private int screenOnCount;
    private int unlockCount;

    public synchronized void startMonitoring(Context context, long time) {
        monitoring = true;
        startTime = time;
        screenOnSince = 0;
        screenOnMillis = 0;
        screenOnCount = 0;
        unlockCount = 0;
    }

    /**
     * Ends the monitoring and fills {@code summary} if it is not {@code null}.
     */
    public synchronized void stopMonitoring(Context context, long time, UsageSummary summary) {
        // An open screen-on period is closed at the stop time: screen on at 10 000 and stop at 25
        // 000 adds 15 000 ms.
        if (screenOnSince > 0)
            screenOnMillis += time - screenOnSince;
        screenOnSince = 0;
        if (summary != null) {
            // Duration is 0 for a stop without a start. The counts are copied in every state and
            // reset only by startMonitoring, so a second stop still reports the last session's
            // counts.
            summary.durationSeconds = monitoring ? (time - startTime) / 1000 : 0;
            summary.screenOnCount = screenOnCount;
            summary.screenOnSeconds = screenOnMillis / 1000;
            summary.unlockCount = unlockCount;
        }
        monitoring = false;
    }

    public synchronized boolean isMonitoring() {
        return monitoring;
    }

    /**
     * @return {@code true} after a low battery broadcast until the battery is okay again
     */
    public synchronized boolean isBatteryLow() {
        return batteryLow;
    }

    public synchronized void handleUsageIntent(Context context, Intent intent, long time) {
        String action = intent.getAction();
        if (Intent.ACTION_BATTERY_LOW.equals(action)) {
            batteryLow = true;
        } else if (Intent.ACTION_BATTERY_OKAY.equals(action)) {
            batteryLow = false;
        } else if (!monitoring) {
            return;
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            screenOnCount++;
            screenOnSince = time;
        } else if (Intent.ACTION_SCREEN_OFF.equals(action) && screenOnSince > 0) {
            screenOnMillis += time - screenOnSince;
            screenOnSince = 0;
        } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
            unlockCount++;
        }
    }

    /**
     * Registers a receiver for the usage broadcasts; the caller unregisters it.
     */
    public UsagePatternReceiver createUsagePatternReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_BATTERY_LOW);
        filter.addAction(Intent.ACTION_BATTERY_OKAY);
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);

        UsagePatternReceiver receiver = new UsagePatternReceiver();
        context.registerReceiver(receiver, filter);
        return receiver;
    }
}
