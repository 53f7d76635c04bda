/*
 * Writes the SDK's diagnostic messages to logcat under fixed tags, with one static method per kind
 * of event, each building a single line of text. Only exceptions go further: logException also
 * hands the exception to LogWriter, so it lands in the exception CSV file as well.
 */
package mobi.valterex.sdk.common;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.ActivityRecognitionResult;

/**
 * The SDK's diagnostic log (logcat); exceptions also go to the exception file log.
 */
public final class EventLogger {

    /**
     * Tag of every message except the transport mode predictions, which use STMP_TAG so they can
     * be filtered apart.
     */
    private static final String TAG = "Valterex";
    private static final String STMP_TAG = "ValterexSTMP";

    private EventLogger() {
    }

    public static void logDebug(String message) {
        Log.d(TAG, message);
    }

    /**
     * Transport mode prediction messages.
     */
    public static void logStmp(String message) {
        Log.d(STMP_TAG, message);
    }

    public static void logException(Exception e) {
        Log.e(TAG, "exception", e);
        // Logcat first, then the file. LogWriter.writeException catches its own IOException, so a
        // failed file write never throws out of here.
        LogWriter.writeException(e);
    }

    /**
     * A callback to the app's listener and its arguments.
     */
    public static void logInterface(String method, String args) {
        Log.i(TAG, "interface " + method + "(" + args + ")");
    }

    public static void logLocation(Location location) {
        Log.d(TAG, "location " + location);
    }

    public static void logActivity(ActivityRecognitionResult result, Context context) {
        // The battery level is read from the last battery broadcast on each call and is -1 when
        // none is known.
        Log.d(TAG, "activity " + result + ", battery " + TimeFormatter.getBatteryLevel(context));
    }

    /**
     * A turn point ({@code isTurn}) or a stop of the trip detector with its angle or speed.
     */
    public static void logHopStop(Location location, double value, double prevCourse, boolean isTurn, String provider) {
        Log.d(TAG, (isTurn ? "turn " : "stop ") + location.getLatitude() + "," + location.getLongitude()
                + " value " + value + " previous course " + prevCourse + " (" + provider + ")");
    }

    /**
     * A parking search score of the trip detector, as comma separated parts.
     */
    public static void logProximity(String scoreCsv, String provider) {
        Log.d(TAG, "proximity " + scoreCsv + " (" + provider + ")");
    }
}
