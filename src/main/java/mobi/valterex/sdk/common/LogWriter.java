/*
 * Appends lines to CSV files under the external storage directory, one file per log type chosen by
 * index into LOG_NAMES, each line starting with a local time stamp from TimeFormatter.format. The
 * typed writers throw IOException to the caller, while writeEvent and the helpers built on it
 * swallow it with a logcat warning. The writing methods are synchronized on the class, so lines
 * from different threads do not interleave within a file; flush deletes the cell log, and the next
 * write recreates it.
 */
package mobi.valterex.sdk.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;

/**
 * The SDK's file logs in {@link #LOG_DIRECTORY}, one CSV file per log type, each line starting with
 * its time. Types: 0 cell, 1 GPS, 2 debug, 3 exceptions, 4 events, 5 pressure, 6 trips, 7 phone.
 */
public final class LogWriter {

    /**
     * Computed once, when the class loads.
     */
    public static final String LOG_DIRECTORY = Environment.getExternalStorageDirectory().getAbsolutePath() + "/valterex";

    private static final String[] LOG_NAMES = {"cell", "gps", "debug", "exceptions", "events", "pressure", "trips", "phone"};
    private static final int CELL_LOG = 0;
    private static final int DEBUG_LOG = 2;
    private static final int EXCEPTION_LOG = 3;
    private static final int EVENT_LOG = 4;

    private LogWriter() {
    }

    /**
     * Appends a line to the log of that type.
     */
    public static synchronized void write(int logType, String line) throws IOException {
        // For example, logType 1 and "x" append "<time>,x" to gps.csv; a type outside 0 to 7
        // throws ArrayIndexOutOfBoundsException.
        append(logFile(LOG_NAMES[logType] + ".csv"), TimeFormatter.format(new Date()) + "," + line + "\n");
    }

    /**
     * Writes the text as a file of its own, e.g. one recorded trip with its header line.
     */
    public static synchronized void write(String text, int logType) throws IOException {
        // The file name carries the current milliseconds, e.g. trips_<millis>.csv for type 6, and
        // no time stamp is put in front of the text.
        append(logFile(LOG_NAMES[logType] + "_" + System.currentTimeMillis() + ".csv"), text + "\n");
    }

    public static void write(String line) {
        writeDebug(line);
    }

    public static void writeEvent(int logType, String line) {
        try {
            write(logType, line);
        } catch (IOException e) {
            Log.w("Valterex", "log not written", e);
        }
    }

    public static void writeDebug(String line) {
        writeEvent(DEBUG_LOG, line);
    }

    public static void writeException(Exception e) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        // Newlines become spaces so that each stack trace stays one line of the CSV.
        writeEvent(EXCEPTION_LOG, trace.toString().replace('\n', ' '));
    }

    /**
     * Logs a usage broadcast with its extras and the battery level.
     */
    public static void writeIntent(Context context, Intent intent) throws IOException {
        StringBuilder line = new StringBuilder(intent.getAction()).append(',');
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                // Extras are written as key=value pairs separated by spaces, so the whole intent
                // stays in one field between the action and the battery level.
                line.append(key).append('=').append(extras.get(key)).append(' ');
            }
        }
        line.append(",battery=").append(TimeFormatter.getBatteryLevel(context));
        write(EVENT_LOG, line.toString());
    }

    /**
     * Deletes the cell tower log, so a new trip logs its own cells only.
     */
    public static synchronized void flush() {
        new File(LOG_DIRECTORY, LOG_NAMES[CELL_LOG] + ".csv").delete();
    }

    private static File logFile(String name) {
        File directory = new File(LOG_DIRECTORY);
        // Creates the directory on every call if it is missing; the result is not checked, so a
        // failure shows up only when the file is opened.
        directory.mkdirs();
        return new File(directory, name);
    }

    private static void append(File file, String text) throws IOException {
        // Opened in append mode and closed in finally, even when the write throws.
        Writer writer = new FileWriter(file, true);
        try {
            writer.write(text);
        } finally {
            writer.close();
        }
    }
}
