/*
 * Writes to Android's log at info level under two fixed tags, one per feature, so a reader can
 * filter each stream by its tag.
 */
package mobi.valterex.sdk.app.test;

import android.util.Log;

/**
 * Progress messages of the transport mode prediction (STMP) and activity recognition (ARD), for a
 * test app reading the log.
 */
public final class TestAppLog {

    private TestAppLog() {
    }

    public static void sendSTMPLog(String message) {
        Log.i("ValterexTestSTMP", message);
    }

    public static void sendARDLog(String message) {
        Log.i("ValterexTestARD", message);
    }
}
