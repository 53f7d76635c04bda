package com.briroto.android.lib;

import com.briroto.android.core.GLocation;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.DebugBase;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.GDirectory;
import com.briroto.android.hal.GMutex;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;

/**
 * Implementation class for logging events to console and file.
 */
public class Debug {

    public static final boolean RELEASE         = true;
    /**
     * log() strips FILE_ONLY with LEVEL_MASK. For example, WARNING | FILE_ONLY = 0x10004 logs at
     * level 4 to the file only, never to the console.
     */
    public static final int     LEVEL_MASK      = 0xffff;
    public static final int     FILE_ONLY       = 0x10000;

    /**
     * Higher means more severe. A message is written when its level is at least the target level,
     * so a target of NONE (7) silences that output.
     */
    public static final int     INFO            = 1;
    public static final int     DUMP            = 2;
    public static final int     NOTICE          = 3;
    public static final int     WARNING         = 4;
    public static final int     ERROR           = 5;
    public static final int     CRITICAL        = 6;
    public static final int     NONE            = 7;

    private static boolean          levelsOverridden    = false;

    private static GContextHolder   contextHolder;
    /**
     * Both targets start at NONE, so nothing is written until start() or an override lowers them.
     */
    private static int              debugLevel          = NONE;
    private static int              fileLevel           = NONE;
    private static String           logUrl;
    private static boolean          writingLog;
    private static String           logName;
    private static String           logFilePath;
    private static boolean          uploadingLogs;

    private static GVector<GBrirotoPrivate> sessions;
    private static String                   sessionInfo;

    /**
     * Indexed directly by level, so writeLog must only receive levels 0 to 6. log() never passes
     * NONE.
     */
    public static final char _levelCodes[] =
    {
        'A', // ALL
        'I', // INFO
        'D', // DUMP
        'N', // NOTICE
        'W', // WARNING
        'E', // ERROR
        'C', // CRITICAL
    };

    /**
     * Guards logFilePath, sessions, uploadingLogs and the file writes. writeLog holds it while
     * logToFile may call getLogFile, which blocks on it again.
     */
    private static GMutex   lock = HalFactory.createMutex();
    private static boolean  signalHandlersEnabled = true;


    /**
     * Initializes the debug parameters.
     * Call this before the application is fully constructed.
     *
     * @param contextHolder   The context that this application is running in.
     */
    public static void init(GContextHolder contextHolder) {
        lock.block();
        try {
            // Only the first call takes effect. Later calls keep the existing holder and levels.
            if (Debug.contextHolder == null) {
                GlobalSettings.contextHolder = contextHolder;
                Debug.contextHolder = contextHolder;

                writingLog      = false;
                uploadingLogs   = false;
                sessionInfo     = null;
                debugLevel      = NONE;
                fileLevel       = NONE;
                logUrl          = StaticConfig.LOG_URL();

                // Initialize the directory
                GDirectory logDir = HalFactory.openDirectory(Debug.contextHolder.getContext(), null, true);
                if (logDir == null) {
                    HalFactory.createDirectory(Debug.contextHolder.getContext(), null, true);
                }
            }
        } catch (Exception ex) {
        }
        lock.unblock();
    }

    /**
     * Starts the logging system when a new Briroto session is created.
     * This must be called before calling stop.
     *
     * @param briroto Reference to the Briroto session which was added.
     */
    public static void start(GBrirotoPrivate briroto) {
        lock.block();
        boolean needLogUpload = false;
        try {
            // Only the first start, while sessions is still null, loads levels, log URL, device id
            // and session info from that session's config and uploads pending files. stop never
            // resets sessions to null, so this happens once per process.
            if (sessions == null) {
                // Create the sessions array
                needLogUpload = true;
                sessions = new GVector<GBrirotoPrivate>();
            }

            // Add the session to the list
            sessions.addElement(briroto);

            // If we just created the first session...
            if (needLogUpload) {
                // Get the config
                GConfigPrivate config = (GConfigPrivate)briroto.getConfig();

                // Apply the logging settings
                if (!levelsOverridden) {
                    debugLevel = (int)config.getDebugLevel();
                    fileLevel = (int)config.getFileLevel();
                }
                logUrl = config.getLogUrl();

                GlobalSettings.deviceId = config.getDeviceId();

                // Pre-generate the session info
                sessionInfo = GlobalSettings.buildPlatformReport(sessions, false);

                // Upload any pending files
                uploadLogsOnBackgroundThread();
            }
        } catch (Exception ex) {
        }
        lock.unblock();
    }

    /**
     * Stops the logging system when a Briroto session is destroyed.
     *
     * @param briroto Reference to the Briroto session which was removed.
     */
    public static void stop(GBrirotoPrivate briroto) {
        lock.block();
        try {
            // Calling stop before any start hits a null sessions vector, and the exception is
            // swallowed here.
            sessions.removeElement(briroto);
        } catch (Exception ex) {
        }
        lock.unblock();
    }

    /**
     * Update the log levels for the file and debug reporting levels.
     * If the levels have been manually overridden, they will not be directly changed.
     *
     * @param fileLevel    The new file level.
     * @param debugLevel   The new debug level.
     * @param url          The new logging url.
     */
    public static void updateLevels(int fileLevel, int debugLevel, String url) {
        if (!levelsOverridden) {
            // A value of 0 means no change. A new file level rebuilds the session info and drops
            // logFilePath, so the next file write opens a new log file with a fresh header.
            if ((fileLevel != 0) && (Debug.fileLevel != fileLevel)) {
                Debug.fileLevel = fileLevel;
                sessionInfo = GlobalSettings.buildPlatformReport(sessions, true);

                lock.block();
                try {
                    logFilePath = null;
                } catch (Exception ex) {
                }
                lock.unblock();
            }

            if (debugLevel != 0) {
                Debug.debugLevel = debugLevel;
            }
        }

        // The URL is applied even when the levels are overridden.
        if (!Helpers.isEmpty(url)) {
            Debug.logUrl = url;
        }
    }

    /**
     * Override the current file and debug logging levels.
     * Later level updates are ignored once this is called.
     *
     * @param file    The new file level to override.
     * @param debug   The new debug level to override.
     */
    public static void overrideLoggingLevels(int file, int debug) {
        fileLevel = file;
        debugLevel = debug;
        levelsOverridden = true;
    }

    /**
     * Override the current debug logging level.
     * Later level updates are ignored once this is called.
     *
     * @param debug   The new debug level to override.
     */
    public static void overrideDebugLoggingLevel(int debug) {
        debugLevel = debug;
        levelsOverridden = true;
    }

    /**
     * Get the current debug logging level.
     * If manually overridden, the manual level will be returned.
     *
     * @return   The current debug level.
     */
    public static int getDebugLoggingLevel() {
        return debugLevel;
    }

    /**
     * Override the current file logging level.
     * Later level updates are ignored once this is called.
     *
     * @param file   The new file level to override.
     */
    public static void overrideFileLoggingLevel(int file) {
        fileLevel = file;
        levelsOverridden = true;
    }

    /**
     * Get the current file logging level.
     * If manually overridden, the manual level will be returned.
     *
     * @return   The current file level.
     */
    public static int getFileLoggingLevel() {
        return fileLevel;
    }

    /**
     * Get the current logging level.
     * The returned value reflects the combined minimum of debug and file values.
     *
     * @return   The combination of debug and file logging levels.
     */
    public static int getLevel() {
        // The lower, more verbose of the two targets. For example, file 2 and debug 4 give 2.
        return ((fileLevel < debugLevel) ? fileLevel : debugLevel);
    }

    /**
     * Get the path to the current log file.
     * If there is no log file yet, a new one is generated.
     *
     * @param ms   Current time in millis.
     *
     * @return   The path to the current log file.
     */
    public static String getLogFile(long ms) {
        lock.block();
        try {
            // If necessary, setup the log file
            String reportDate;
            // Runs after logFilePath has been cleared. It creates a file named from ms and writes
            // the report header and a separator. Later calls only flush.
            if (logFilePath == null) {
                // Build the file path
                initLogFile(ms);

                // Create the platform and custom report information
                reportDate = GlobalSettings.buildReport(logName, ms, sessionInfo, null);

                // Write the platform and custom report info to the new file
                DebugBase.writeTextFile(contextHolder.getContext(), logFilePath, reportDate, false);

                // Write a newline after the platform information
                DebugBase.writeTextFile(contextHolder.getContext(), logFilePath, Helpers.staticString("\n\n-----------------------------------------------------------------------\n"), true);
            }

            // Flush all logs
            DebugBase.flushAllLogs();
        } catch (Exception ex) {
        }

        lock.unblock();
        // Still null if setting up the file threw.
        return logFilePath;
    }

    /**
     * Enable or disable the unhandled exception handling.
     * Only takes effect before init is called.
     *
     * @param enable   Pass false to disable the unhandled exception handling.
     */
    public static void enableSignalHandlers(boolean enable) {
        if (signalHandlersEnabled != enable) {
            // Ignored once init has set contextHolder.
            if (contextHolder == null) {
                signalHandlersEnabled = enable;
            }
        }
    }

    /**
     * Check to see if the unhandled exception handling is currently enabled.
     */
    public static boolean areSignalHandlersEnabled() {
        return signalHandlersEnabled;
    }

    /**
     * Dump an arbitrary packet or raw data.
     * The data is dumped with a heading, footer, and size.
     *
     * @param data   The string containing the raw data.
     */
    public static void dumpPackets(String data) {
        if (data != null) {
            boolean dumpToConsole   = (DUMP >= debugLevel);
            boolean dumpToFile      = (DUMP >= fileLevel);
            if (dumpToConsole || dumpToFile) {
                writeLog(DUMP, dumpToConsole, dumpToFile, Helpers.staticString("vvvvvvvv Packet (Size: ") + Helpers.toString(data.length()) + Helpers.staticString(") vvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvv"), false);
                writeLog(DUMP, dumpToConsole, dumpToFile, data, false);
                writeLog(DUMP, dumpToConsole, dumpToFile, Helpers.staticString("^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^"), false);
            }
        }
    }

    /**
     * Dump an arbitrary location object.
     * The location is dumped based on the logging level.
     *
     * @param location   The location to be logged.
     */
    public static void dumpLocation(GLocation location) {
        boolean dumpToConsole = (DUMP >= debugLevel);
        boolean dumpToFile = (DUMP >= fileLevel);
        if (dumpToConsole || dumpToFile) {
            // Write out the location information
            writeLog(DUMP, dumpToConsole, dumpToFile, formatLocation(location), false);
        }
    }

    /**
     * Build a string with the location information formatted as ts|lat|lng|spd|hdg|alt|hac.
     *
     * @param location  The GLocation to be formatted as a string.
     *
     * @return Properly formatted location string.
     */
    public static String formatLocation(GLocation location) {
        StringBuilder loc = new StringBuilder(80);
        loc.append("\n[Location] ts:");
        loc.append(location.getTime());
        loc.append(" lat:");
        loc.append(location.getLatitude());
        loc.append(" lng:");
        loc.append(location.getLongitude());
        loc.append(" sp:");
        loc.append(location.getSpeed());
        loc.append(" hd:");
        loc.append(location.getBearing());
        loc.append(" alt:");
        loc.append(location.getAltitude());
        loc.append(" hac:");
        loc.append(location.getHAccuracy());
        return loc.toString();
    }

    /**
     * Report the fact that an assertion condition was hit at runtime and log it.
     * The report includes the current stack and relevant exception information.
     *
     * @param when    String containing information about when it failed.
     * @param why     String with information about the condition that failed.
     */
    public static void report(String when, String why) {
        // Assemble the assert exception information
        String questionMark = Helpers.staticString("???");
        StringBuilder ret = new StringBuilder(4096);

        // Write information about this failure out to a string
        ret.append("\nException type:    AssertCondition");
        ret.append("\nException name:    ");
        ret.append((when == null) ? questionMark : when);
        ret.append("\nReason:            ");
        ret.append((why == null) ? questionMark : why);

        // Append call stack and binary information if possible
        DebugBase.appendCurrentStack(ret);
        DebugBase.appendBinaryImages(ret);

        // Write the error string to file
        reportError(ret.toString(), Helpers.staticString("err"), false);
    }

    /**
     * Capture an exception and report it.
     *
     * @param finalDeath   Flag to indicate whether or not Briroto should terminate.
     */
    public static void ex(boolean finalDeath) {
        ex((Throwable)null, finalDeath);
    }

    /**
     * Capture an exception and report it.
     * If finalDeath is set, an error report is also written.
     *
     * @param ex   The exception to be reported.
     * @param finalDeath   Flag to indicate whether or not Briroto should terminate.
     */
    public static void ex(Throwable ex, boolean finalDeath) {
        StringBuilder err = new StringBuilder(4096);
        DebugBase.extractExceptionString(ex, err);

        String errString = err.toString();
        ex(errString, finalDeath);

        // Only a fatal exception also writes an "err" report file. The warning-level log is
        // written either way.
        if (finalDeath && (errString != null)) {
            reportError(errString, Helpers.staticString("err"), false);
        }
    }

    /**
     * Log an exception description at warning level.
     *
     * @param err   The exception description to be logged.
     * @param finalDeath   Flag to indicate whether or not Briroto should terminate.
     */
    public static void ex(String err, boolean finalDeath) {
        if (err != null) {
            boolean dumpToConsole   = (WARNING >= debugLevel);
            boolean dumpToFile      = (WARNING >= fileLevel);
            if (dumpToConsole || dumpToFile) {
                writeLog(WARNING, dumpToConsole, dumpToFile, Helpers.staticString("#######################################################################"), true);
                writeLog(WARNING, dumpToConsole, dumpToFile, err, true);
                writeLog(WARNING, dumpToConsole, dumpToFile, Helpers.staticString("#######################################################################"), true);
            }
        }
    }

    /**
     * Write a log message with timestamp to standard out and a log file.
     * The file log output may only be generated if the log level allows.
     *
     * @param level    The log level of the message, optionally combined with FILE_ONLY.
     * @param str      The message to be logged.
     */
    public static void log(int level, String str) {
        // For example, log(WARNING | FILE_ONLY, s) gives logLevel 4, console off, and file on when
        // fileLevel is 4 or lower.
        boolean fileOnly      = ((level & FILE_ONLY) != 0);
        int logLevel         = level & LEVEL_MASK;
        boolean dumpToConsole = (!fileOnly & (logLevel >= debugLevel));
        boolean dumpToFile    = (logLevel >= fileLevel);
        // Messages at NONE or above are never written, whatever the targets are.
        if (logLevel < NONE) {
            if (dumpToConsole || dumpToFile) {
                writeLog(logLevel, dumpToConsole, dumpToFile, str, false);
            }
        }
    }

    /**
     * Write a log message with timestamp to standard out and a log file.
     * The file log output may only be generated if the log level allows.
     *
     * @param level             The log level of the message.
     * @param dumpToConsole     A bool indicating whether or not we should dump to console.
     * @param dumpToFile        A bool indicating whether or not we should dump to file.
     * @param str               The message to be logged.
     * @param outputAsBinary    The flag denoting whether data should be written as a binary string.
     */
    private static void writeLog(int level, boolean dumpToConsole, boolean dumpToFile, String str, boolean outputAsBinary) {
        // Avoid recursion for errors that occur while writing to the log
        lock.block();
        if (!writingLog) {
            writingLog = true;

            try {
                // Compute the current time stamp
                long ms = Concurrent.getTime();

                // Split it up by lines
                GVector<String> lines = Helpers.split(str, "\n");
                int count = lines.length();
                for (int i = 0; i < count; ++i) {
                    // Ignore empty lines
                    str = lines.elementAt(i);
                    if (Helpers.isEmpty(str)) {
                        continue;
                    }

                    // Prefix with the thread id and the severity level
                    StringBuilder fullLog = new StringBuilder(256);
                    fullLog.append('[');
                    fullLog.append(Platform.getThreadId());
                    fullLog.append("][");
                    fullLog.append(_levelCodes[level]);
                    fullLog.append("] ");
                    fullLog.append(str);

                    // Write to the log
                    str = fullLog.toString();
                    // File output only starts after init has set contextHolder.
                    if (dumpToFile && (contextHolder != null)) {
                        logToFile(ms, str);
                    }

                    if (dumpToConsole) {
                        DebugBase.writeConsole(outputAsBinary, str);
                    }
                }
            } catch (Exception ex) {
            }

            writingLog = false;
        }
        lock.unblock();
    }

    /**
     * Write a log message to the log file.
     *
     * @param ms    The system time in milliseconds.
     * @param str   The message to be logged.
     */
    public static void logToFile(long ms, String str) {
        // Write a line to the main log file if we are allowed to do so
        try {
            // The first file write creates the log file lazily.
            if (logFilePath == null) {
                getLogFile(ms);
            }

            // Write it out to the log
            StringBuilder out = new StringBuilder(256);
            out.append('[');
            out.append(Platform.timeToString(ms));
            out.append("] ");
            out.append(str);
            out.append('\n');
            DebugBase.writeTextFile(contextHolder.getContext(), logFilePath, out.toString(), true);
        } catch (Exception ex) {
        }
    }

    /**
     * Prepare the log file to be written to.
     * Generate the log file name from the current time.
     *
     * @param ms    The current time since the epoch in milliseconds.
     */
    private static void initLogFile(long ms) {
        // The file name comes from a request id built from ms, with the "log" extension.
        logName = GlobalSettings.buildRequestId(contextHolder, ms, true);
        logFilePath = buildFilepath(logName, Helpers.staticString("log"));
    }

    /**
     * Build the path to the specified log file.
     *
     * @param logFile    The name of the log to be used.
     * @param ext        The extension for the file.
     *
     * @return The path to the log file.
     */
    public static String buildFilepath(String logFile, String ext) {
        StringBuilder result = new StringBuilder(1024);
        DebugBase.appendPathToFile(contextHolder.getContext(), result);

        result.append('/');
        // The name is cut to 247 characters and the extension to 3, so "/name.ext" adds at most
        // 252 characters after the directory path.
        result.append(Helpers.substrlen(logFile, 0, 247));
        if (!Helpers.isEmpty(ext)) {
            result.append('.');
            result.append(Helpers.substrlen(ext, 0, 3));
        }
        return result.toString();
    }

    /**
     * Report an error report.
     * This function writes a file with the standard report followed by the error string.
     * The errSuffix parameter is used as the extension of the written file.
     *
     * @param errStr        The exception string to be reported.
     * @param errSuffix     The error's suffix, used as the file extension.
     * @param forceUpload   Flag that will force an immediate upload to the server for this exception.
     */
    public static void reportError(String errStr, String errSuffix, boolean forceUpload) {
        // If our setup isn't loaded yet, just return
        if (contextHolder == null) {
            return;
        }

        // Write the custom reports to the errors file
        long ms = Concurrent.getTime();
        String requestLog = GlobalSettings.buildRequestId(contextHolder, ms, true);
        // Forced uploads rebuild the session info first so the report reflects the current
        // sessions.
        if (forceUpload) {
            sessionInfo = GlobalSettings.buildPlatformReport(sessions, true);
        }

        // If this error came from our code, write this error report data to the log
        if (DebugBase.originInBrirotoCode(errStr)) {
            String report = GlobalSettings.buildReport(requestLog, ms, sessionInfo, errStr);
            String errFilePath = buildFilepath(requestLog, errSuffix);
            DebugBase.writeTextFile(contextHolder.getContext(), errFilePath, report, false);

            // If we need to upload it ASAP, do so now
            if (forceUpload) {
                // Session data is saved before the blocking upload on the calling thread.
                saveAll();
                uploadCrashReports();
            }
        }
    }

    /**
     * Upload crash reports and log files on the current thread.
     */
    public static void uploadCrashReports() {
        // Null out the current log file
        logFilePath = null;

        // Upload all of the log and error files
        uploadLogsOnCurrentThread();
    }

    /**
     * We spin off a thread to upload any pending crash reports or log files.
     */
    public static void uploadLogsOnBackgroundThread()
    {
        DebugBase.runInBackground(new LogUploader());
    }

    /**
     * Upload any pending crash reports or log files on the current thread.
     */
    public static void uploadLogsOnCurrentThread()
    {
        // Upload all of the log and error files
        try {
            // uploadingLogs is checked and set under the lock so only one upload runs at a time,
            // and a concurrent call returns at once. The lock is released before any network work
            // so logging is not blocked.
            lock.block();
            if (uploadingLogs) {
                lock.unblock();
                return;
            }

            // Open up the Briroto directory
            GDirectory _logDir = HalFactory.openDirectory(contextHolder.getContext(), null, true);
            if (_logDir == null) {
                lock.unblock();
                return;
            }

            // Flag that we are currently uploading logs
            uploadingLogs = true;
            lock.unblock();

            // Enumerate through each entry and handle them appropriately
            GVector<String> files = _logDir.getContents();
            // Pass 0 uploads ".err" files and pass 1 ".log" files, so error reports go first. The
            // log currently being written is skipped.
            for (int logTypes = 0; logTypes < 2; ++logTypes) {
                // Process each log file
                int count = files.length();
                for (int i = 0; i < count; ++i) {
                    String logFile = files.elementAt(i);
                    if (((logTypes == 0) && (!logFile.endsWith(".err"))) || ((logTypes == 1) && (!logFile.endsWith(".log") || (!Helpers.isEmpty(logFilePath) && logFilePath.endsWith(logFile))))) {
                        continue;
                    }

                    // Check the filesystem to see if our file is too large to upload
                    if (isTooLargeForUpload(contextHolder, logFile)) {
                        continue;
                    }

                    // Post the file to the endpoint
                    log(NOTICE, "LogUpload - Starting " + logFile);

                    // Build the URI to send
                    StringBuilder URI = new StringBuilder(1024);
                    URI.append(logUrl);
                    URI.append("?type=");
                    URI.append(Platform.getOsName());
                    URI.append('_');
                    URI.append(StaticConfig.BUILD_NAME);
                    URI.append('_');
                    URI.append((logTypes == 0) ? "error" : "log");
                    URI.append("&name=");
                    URI.append(Helpers.urlEncode(logFile));

                    // Upload the file in a blocking POST
                    int responseCode = DebugBase.httpUpload(contextHolder.getContext(), URI.toString(), logFile);
                    // Only a 200 response deletes the file. Any other status leaves it for a later
                    // attempt.
                    if (200 == responseCode) {
                        // Successful status!
                        if (_logDir.deleteFile(logFile)) {
                            // Success!
                            log(NOTICE, "LogUpload - Finished " + logFile);
                        } else {
                            // Error removing file
                            log(NOTICE, "LogUpload - Failed to delete " + logFile);
                        }
                    } else {
                        // Unhandled status code
                        StringBuilder err = new StringBuilder(1024);
                        err.append("LogUpload - Failed [");
                        err.append(responseCode);
                        err.append("] to upload ");
                        err.append(logFile);
                        log(ERROR, err.toString());
                    }
                }
            }
        } catch (Exception ex) {
            // This writes an "err" report while uploadingLogs is still true. The flag is reset
            // below.
            Debug.ex(ex, true);
        }

        lock.block();
        uploadingLogs = false;
        lock.unblock();
    }

    /**
     * Check to see if the file is over 1MB and we don't have a WiFi connection.
     *
     * @param contextHolder     Holder of the context used to access the file system.
     * @param filename          File to be checked.
     *
     * @return true if the file is too large to upload and false if its okay to proceed.
     */
    private static boolean isTooLargeForUpload(GContextHolder contextHolder, String filename) {
        long fileSize = DebugBase.getFileSize(contextHolder.getContext(), filename);
        // 1024 * 1024 = 1,048,576 bytes. A 2 MB file is too large off Wi-Fi, and no file is too
        // large on Wi-Fi.
        return   (fileSize > (1024 * 1024)) &&
                !DebugBase.isOnWifi(contextHolder.getContext());
    }

    /**
     * Save the config and user data of every started and active session.
     */
    private static void saveAll() {
        try {
            if (sessions != null) {
                for (int i = 0, len = sessions.size(); i < len; ++i) {
                    GBrirotoPrivate session = sessions.elementAt(i);
                    // Only sessions that are both started and active are saved.
                    if (session.isStarted() && session.isActive()) {
                        ((GConfigPrivate)session.getConfig()).save();
                        ((GUserManagerPrivate)session.getUserManager()).save();
                    }
                }
            }
        } catch (Exception ex) {
        }
    }
}
