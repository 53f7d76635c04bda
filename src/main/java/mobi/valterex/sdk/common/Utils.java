/*
 * Small static helpers for the server calls: a logcat tag of their own, the device's ANDROID_ID,
 * UTC time stamps taken from TimeFormatter, and conversion of sensor periods back to rates.
 */
package mobi.valterex.sdk.common;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

/**
 * Helpers of the server calls: log, device id, time stamps and sensor rates.
 */
public final class Utils {

    private static final String TAG = "ValterexServer";

    private Utils() {
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * UTC time in ISO 8601 with milliseconds.
     */
    public static String formatTime(long millis) {
        return TimeFormatter.formatIsoMillis(millis);
    }

    /**
     * @param samplingPeriodUs sensor sampling period in microseconds
     * @return the sampling rate in Hz
     */
    public static double toFrequency(int samplingPeriodUs) {
        // The inverse of TimeFormatter.frequencyOrDefault: 20000 µs gives 50.0 Hz, and zero or a
        // negative value gives 0 instead of dividing by zero.
        return samplingPeriodUs > 0 ? 1000000.0 / samplingPeriodUs : 0;
    }
}
