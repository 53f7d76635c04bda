/*
 * Static helpers that answer device questions from Android system services: running services,
 * location providers, airplane mode, manufacturer and battery, with battery values coming from the
 * sticky battery broadcast read on each call. They also schedule the periodic battery report
 * through AlarmScheduler, turn server sensor rates into sampling periods, check recorded trips and
 * format time stamps for the file logs and the server. Nothing is cached; every call queries the
 * system again.
 */
package mobi.valterex.sdk.common;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import mobi.valterex.sdk.app.triprecorder.TripDetails;
import unnamed.SettingsStore;

/**
 * Device, battery and time helpers of the SDK: time stamps, service, location and battery state,
 * battery reporting and the log.
 */
public final class TimeFormatter {

    private static final String TAG = "Valterex";
    /** At or below this level (percent) the battery counts as low. */
    private static final float LOW_BATTERY_PERCENT = 15;

    private TimeFormatter() {
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, and matching is by fully qualified
        // class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    /**
     * @return {@code true} if GPS or network location is on
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // True if either provider is on, so GPS off with network on still gives true.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public static boolean isGpsEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean isAirplaneMode(Context context) {
        // A missing setting reads as 0, which is off.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public static boolean isAirplaneModeOn(Context context) {
        return isAirplaneMode(context);
    }

    public static boolean isSonyDevice() {
        // Compared with Build.MANUFACTURER ignoring case, so any capitalisation of the name
        // matches.
        return "sony".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The last battery broadcast, or {@code null} if there was none.
     */
    private static Intent batteryStatus(Context context) {
        // With a null receiver nothing is registered; the call only returns the last sticky
        // ACTION_BATTERY_CHANGED intent.
        return context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public static boolean isCharging(Context context) {
        Intent battery = batteryStatus(context);
        int status = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery counts as charging; no broadcast gives status -1 and so false.
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    /**
     * @return the battery level in percent, or -1 if unknown
     */
    public static float getBatteryLevel(Context context) {
        Intent battery = batteryStatus(context);
        if (battery == null)
            return -1;
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Scales to percent: level 45 of scale 100 gives 45.0, and level 3 of scale 4 gives 75.0.
        // A missing extra or a scale of zero gives -1 instead of dividing by zero.
        return level < 0 || scale <= 0 ? -1 : level * 100f / scale;
    }

    public static boolean isBatteryLow(Context context) {
        float level = getBatteryLevel(context);
        // An unknown level of -1 is not low, while exactly 15.0 is.
        return level >= 0 && level <= LOW_BATTERY_PERCENT;
    }

    /**
     * The battery's remaining capacity in percent as the battery manager reports it, for the
     * battery reports.
     */
    public static String getDeviceState(Context context) {
        BatteryManager manager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        // Read from BatteryManager's capacity property rather than from the broadcast, and
        // returned as text.
        return String.valueOf(manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY));
    }

    /**
     * @return {@code true} while the last activity recognised was driving
     */
    public static boolean isDeviceMoving(Context context) {
        return ParkingStore.getInstance().isMoving();
    }

    /**
     * A recorded trip is kept only if it was parked after it was vacated.
     */
    public static boolean isValidTrip(TripDetails trip) {
        // A zero vacate time fails, and so does vacated at 1000 with parked at 1000, because
        // parked must be strictly later.
        return trip.vacatedTimeStamp > 0 && trip.parkedTimeStamp > trip.vacatedTimeStamp;
    }

    /**
     * Sends a battery report every {@code intervalSeconds}.
     */
    public static void startBatteryReporting(Context context, long intervalSeconds) {
        // Seconds become milliseconds: 300 becomes 300000.
        AlarmScheduler.scheduleBatteryStatusCheck(context, intervalSeconds * 1000L);
    }

    /**
     * Stores the server's battery report interval (seconds) and reports at it.
     */
    public static void scheduleBatteryReporting(Context context, long intervalSeconds) {
        // Stored in seconds, then passed on unchanged; startBatteryReporting does the conversion
        // to milliseconds.
        SettingsStore.getInstance(context).setBatteryReportingInterval(intervalSeconds);
        startBatteryReporting(context, intervalSeconds);
    }

    /**
     * @param hz sensor rate from the server, in Hz
     * @param defaultHz rate used when {@code hz} is not positive
     * @return the sampling period in microseconds
     */
    public static int frequencyOrDefault(double hz, long defaultHz) {
        double rate = hz > 0 ? hz : defaultHz;
        // The period is one second in microseconds divided by the rate: 50 Hz gives 20000, and 3
        // Hz gives 333333 after rounding.
        return (int) Math.round(1000000 / rate);
    }

    /**
     * Local time with milliseconds, for the file logs.
     */
    public static String format(Date date) {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe; it
        // uses the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(date);
    }

    /**
     * UTC time in ISO 8601 with milliseconds, e.g. 2016-03-01T08:15:30.250Z.
     */
    public static String formatIsoMillis(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // The 'Z' in the pattern is literal text, so it is correct only because the zone is set to
        // UTC here.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logMessage(String message) {
        // Verbose level, unlike the debug level of the log methods.
        Log.v(TAG, message);
    }
}
