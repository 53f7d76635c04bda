/*
 * Static helpers called by the SDK's debug and error-report code. Console output goes to Logcat
 * under the tag Briroto. Report text is built by appending aligned label lines to a StringBuilder
 * the caller owns. Files are resolved under BrirotoDirectory.getBasePath. httpUpload reads such a
 * file fully into memory and posts it through a GHttpConnection from HalFactory, and background
 * work goes to the shared BrirotoThreadPool.
 */
package com.briroto.android.hal;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.briroto.android.lib.Debug;
import com.briroto.android.lib.GBrirotoPrivate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Platform side of logging and error reports: console and file output, report sections, log
 * upload.
 */
public final class DebugBase
{
    private static final String TAG = "Briroto";

    /**
     * Long binary dumps are written in pieces, since the console cuts long lines.
     */
    public static void writeConsole(boolean outputAsBinary, String str)
    {
        if (outputAsBinary)
        {
            // Cuts the text into 1000-character lines: a 2500-character dump is logged as pieces
            // of 1000, 1000 and 500.
            for (int i = 0; i < str.length(); i += 1000)
            {
                Log.i(TAG, str.substring(i, Math.min(str.length(), i + 1000)));
            }
        }
        else
        {
            Log.i(TAG, str);
        }
    }

    /**
     * Writes the text in UTF-8 to the file at the given full path, creating its directory.
     */
    public static void writeTextFile(Context context, String path, String text, boolean append)
    {
        try
        {
            File file = new File(path);
            // A path with no directory part has a null parent, so this throws and the failure is
            // only logged; a failed mkdirs shows up when the stream opens.
            file.getParentFile().mkdirs();
            // append chooses between extending the file and replacing its contents.
            Writer writer = new OutputStreamWriter(new FileOutputStream(file, append), "UTF-8");
            try
            {
                writer.write(text);
            }
            finally
            {
                // Closed in finally, so the file handle is released even when the write fails.
                writer.close();
            }
        }
        catch (Exception e)
        {
            Log.w(TAG, "Failed to write " + path, e);
        }
    }

    /**
     * POSTs a file of the SDK directory to the URL and returns the HTTP status, 0 on failure.
     */
    public static int httpUpload(Context context, String url, String fileName)
    {
        try
        {
            File file = new File(BrirotoDirectory.getBasePath(context), fileName);
            // The whole file is read into memory; a missing file has length 0 and then makes the
            // FileInputStream constructor throw, so the method returns 0.
            byte[] data = new byte[(int) file.length()];
            FileInputStream in = new FileInputStream(file);
            try
            {
                int read = 0;
                // read may return fewer bytes than asked for, so the loop runs until the array is
                // full or the stream ends.
                while (read < data.length)
                {
                    int n = in.read(data, read, data.length - read);
                    if (n < 0)
                    {
                        break;
                    }
                    read += n;
                }
            }
            finally
            {
                in.close();
            }

            GHttpConnection connection = HalFactory.createHttpConnection();
            try
            {
                connection.setUrl(url);
                // Method type 2 is POST in GHttpConnection's numbering.
                connection.setRequestMethod(2);
                connection.setRequestHeader("Content-Type", "text/plain");
                connection.setRequestData(data, data.length);
                connection.establish();
                // The server's status is returned as is, so a 500 comes back as 500; only
                // exceptions map to 0.
                return connection.getResponseCode();
            }
            finally
            {
                // Runs on both the return path and the exception path, after the status has been
                // read.
                connection.close();
            }
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    public static void appendReport(Context context, StringBuilder str)
    {
        // Labels are padded to one width, so the values of all report lines, including those from
        // extractExceptionString and ErrorReporterBase, start in the same column.
        str.append("\nOS:                ");
        str.append(Platform.getOsName());
        str.append(' ');
        str.append(Platform.getOsVersion());
        str.append(" (API ");
        str.append(Build.VERSION.SDK_INT);
        str.append(')');
        str.append("\nDevice:            ");
        str.append(Platform.getDeviceName());
        str.append("\nApp:               ");
        str.append(Platform.getAppId(context));
        str.append(' ');
        str.append(Platform.getAppVersion(context));
    }

    public static void appendCurrentStack(StringBuilder str)
    {
        str.append("\nCall stack:");
        // Thread.getStackTrace includes the frames that take the trace, so the top lines show
        // getStackTrace and this method.
        for (StackTraceElement element : Thread.currentThread().getStackTrace())
        {
            str.append("\n    at ");
            str.append(element);
        }
    }

    /**
     * Loaded binary images are not listed on Android; nothing is appended.
     */
    public static void appendBinaryImages(StringBuilder str)
    {
    }

    /**
     * Appends the directory that holds the log and error files.
     */
    public static void appendPathToFile(Context context, StringBuilder str)
    {
        str.append(BrirotoDirectory.getBasePath(context));
    }

    /**
     * Type, message and stack of the exception and its causes; the current stack when ex is null.
     */
    public static void extractExceptionString(Throwable ex, StringBuilder str)
    {
        if (ex == null)
        {
            str.append("\nException type:    unknown");
            appendCurrentStack(str);
            return;
        }
        // Walks the cause chain: an IOException caused by a SocketException gives an Exception
        // type block and then a Caused by block, each with its full stack.
        for (Throwable t = ex; t != null; t = t.getCause())
        {
            str.append((t == ex) ? "\nException type:    " : "\nCaused by:         ");
            str.append(t.getClass().getName());
            str.append("\nReason:            ");
            // A null message is appended as the text null.
            str.append(t.getMessage());
            for (StackTraceElement element : t.getStackTrace())
            {
                str.append("\n    at ");
                str.append(element);
            }
        }
    }

    public static void dumpIntent(Intent intent)
    {
        StringBuilder str = new StringBuilder(256);
        str.append("Intent: ");
        str.append(intent.getAction());
        Bundle extras = intent.getExtras();
        if (extras != null)
        {
            // Each extra is appended through its toString; an intent without extras logs only its
            // action, which may itself be null.
            for (String key : extras.keySet())
            {
                str.append("\n    ");
                str.append(key);
                str.append(" = ");
                str.append(extras.get(key));
            }
        }
        Debug.log(Debug.INFO, str.toString());
    }

    public static boolean isOnWifi(Context context)
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (manager == null) ? null : manager.getActiveNetworkInfo();
        // False when there is no connectivity service, no active network, the active network is
        // not connected, or it is not WiFi.
        return (info != null) && info.isConnected() && (info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Size in bytes of a file of the SDK directory, 0 if it does not exist.
     */
    public static long getFileSize(Context context, String fileName)
    {
        return new File(BrirotoDirectory.getBasePath(context), fileName).length();
    }

    /**
     * File output is written unbuffered, so there is nothing to flush.
     */
    public static void flushAllLogs()
    {
    }

    /**
     * There is no debug view on Android; the state of the instance is logged instead.
     */
    public static void showDebugView(GBrirotoPrivate briroto)
    {
        Debug.log(Debug.NOTICE, "[DebugView] started: " + briroto.isStarted() + ", active: " + briroto.isActive()
                + ", base url: " + briroto.getBaseUrl());
    }

    public static void runInBackground(Runnable task)
    {
        // The returned Future is dropped, so an exception thrown by the task stays inside it and
        // never reaches an uncaught-exception handler.
        BrirotoThreadPool.instance().submit(task);
    }

    public static void logMemory(Object context)
    {
        Runtime runtime = Runtime.getRuntime();
        // Used heap is total minus free, in whole KB by integer division: 8,388,608 total and
        // 2,097,152 free give 6144 KB.
        Debug.log(Debug.INFO, "[Memory] used: " + (runtime.totalMemory() - runtime.freeMemory()) / 1024
                + " KB, max: " + runtime.maxMemory() / 1024 + " KB");
    }

    /**
     * Whether the error report involves the SDK's own classes.
     */
    public static boolean originInBrirotoCode(String report)
    {
        // A plain substring test, so a match anywhere in the report counts, including in a cause's
        // stack; a null report gives false.
        return (report != null) && report.contains("com.briroto.android.");
    }

    private DebugBase()
    {
    }
}
