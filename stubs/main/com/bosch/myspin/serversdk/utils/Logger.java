/*
 * Stand-in for the car head-unit SDK's logger (com.bosch.myspin.serversdk.utils.Logger), which is
 * not served: it writes to the Android log.
 */
package com.bosch.myspin.serversdk.utils;

import android.util.Log;

public class Logger {

    public enum LogComponent {
        UI
    }

    public static void logError(LogComponent component, String message, Throwable throwable) {
        Log.e("MySpin/" + component, message, throwable);
    }
}
