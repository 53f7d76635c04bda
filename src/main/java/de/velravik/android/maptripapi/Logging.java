package de.velravik.android.maptripapi;

import de.velravik.android.api.internal.ApiCallHelper;
import de.velravik.android.api.view.MapView;
import de.velravik.android.maptripapi.enums.ApiError;

import java.util.concurrent.Callable;

/**
 * Contains logging-related calls.
 * <p>
 * These methods must be called from the Api Thread.
 * 
 * @see de.velravik.android.api.ApiBase.OnApiInitStatusListener
 */
public final class Logging {
    /**
     * Write entry to debug log.
     * 
     * @param loglevel
     *            the log level
     * @param logText
     *            text to write to the log
     * 
     * @return {@link ApiError#SUCCESS} if the log has been successfully
     *         written, else an error
     */
    public static ApiError write(final int loglevel, final String logText) {
        // write() is the only method in this class that switches threads. The other natives here
        // are called on whatever thread the caller is on.
        final ApiError status;
        // On the MapView thread the log entry is written directly. From any other thread
        // ApiCallHelper runs it there and returns the status.
        if (MapView.isValidThread())
            status = writeNative(loglevel, logText);
        else {
            final ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(
                    new Callable<ApiError>() {
                        @Override
                        public ApiError call() throws Exception {
                            // loglevel and logText are final so this Callable can capture them.
                            return writeNative(loglevel, logText);
                        }
                    });
            status = apiCall.execute();
        }
        return status;
    }

    /**
     * Has to run on the MapView thread, so callers use write() rather than calling it directly.
     */
    private static native ApiError writeNative(final int loglevel,
            final String logText);

    /**
     * Configures a log category. In the internal Maptrip-API logic are several
     * log categories, so that not all available logs needs be logged.
     * 
     * @param category
     *            should respectively be TRAFFIC, HTTP or XML
     * @param logLevel
     *            integer representation of the LogLevel
     * @return SUCCESS, if the log category has been merged successfully, else
     *         FAILED
     */
    public static native ApiError configureLogCategory(String category,
            int logLevel);

    /**
     * Enables internal debug logging.
     * 
     * @return {@link ApiError#SUCCESS} if debug logging has been enabled, else
     *         an error
     */
    public static native ApiError enableDebugLogging();

    /**
     * Disables internal debug logging.
     * 
     * @return {@link ApiError#SUCCESS} if debug logging has been disabled, else
     *         an error
     */
    public static native ApiError disableDebugLogging();

    /**
     * Enables internal error logging, if the Debug Logging is enabled.
     * 
     * @return {@link ApiError#SUCCESS} if error logging has been enabled, else
     *         an error
     */
    public static native ApiError enableErrorLogging();

    /**
     * Disables internal error logging.
     * 
     * @return {@link ApiError#SUCCESS} if putting all log categories to log
     *         level {@link LogLevel#OFF}, else an error
     */
    public static native ApiError disableErrorLogging();

    /**
     * Enables file logging.
     * 
     * @param filename
     *            path and name of a String that can be parsed to a file handle
     *            in the native implementation
     * @param filesizeLimit
     *            the maximum size of one log file
     * @param fileCountMax
     *            the maximum number of files
     * @param deleteFiles
     *            if created log files should be deleted on app shut-down
     * @return {@link ApiError#SUCCESS} if the log file has been created, else
     *         an error
     */
    public static native ApiError enableFileLogging(String filename,
            int filesizeLimit, int fileCountMax, boolean deleteFiles);

    /**
     * Disables file logging, but the log files cannot be removed.
     * 
     * @return {@link ApiError#SUCCESS} if the log file change succeeded, else
     *         an error
     */
    public static native ApiError disableFileLogging();

    static {
        // Loads the library needed by the static native methods above.
        System.loadLibrary("maptripApi");
    }
}
