/*
 * Supplies pieces the networking code joins into URLs. Most are constants. The snapshot host and
 * log URL are looked up on every call from the application's manifest meta-data through metaData.
 * That lookup yields null when no context is available, the package cannot be found or the key is
 * absent, and each caller turns that null into its own fallback.
 */
package com.briroto.android.lib;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Fixed parts of the server URLs. The snapshot host and the log upload URL are not built in: they
 * come from the application's manifest meta-data com.briroto.android.SNAPSHOT_HOST (default: the
 * API host) and com.briroto.android.LOG_URL (default: none).
 */
final class StaticConfig
{
    /**
     * Build name sent with reports and request ids; set by the application.
     */
    public static String BUILD_NAME = "";

    private StaticConfig()
    {
    }

    public static String HTTP()
    {
        return "http://";
    }

    public static String HTTPS()
    {
        return "https://";
    }

    /**
     * Appended to the API host: the API version path.
     */
    public static String BASE_URL_SUFFIX()
    {
        return "/v2/";
    }

    /**
     * Host that renders invite snapshots.
     */
    public static String SNAPSHOT_BASE_URL()
    {
        String host = metaData("com.briroto.android.SNAPSHOT_HOST");
        // GlobalSettings.baseUrl is read at call time, so a later change to it also moves the
        // snapshot default.
        return (null != host) ? host : GlobalSettings.baseUrl;
    }

    /**
     * Path of the API status document below the API base URL.
     */
    public static String API_STATUS_URL_PATH()
    {
        return "status";
    }

    /**
     * URL to which log files are uploaded; empty when the application sets none.
     */
    public static String LOG_URL()
    {
        String url = metaData("com.briroto.android.LOG_URL");
        // The caller gets "" rather than null, so an empty check covers both an unset and a
        // missing entry.
        return (null != url) ? url : "";
    }

    /**
     * Closing a connection ends a request in progress, so stopping a job queue can wait for its
     * workers.
     */
    public static boolean canAbortNetworkRequest()
    {
        return true;
    }

    private static String metaData(String name)
    {
        // Without a context there is no package manager to ask, so callers fall back to their
        // defaults until one is set.
        if ((null == GlobalSettings.contextHolder) || (null == GlobalSettings.contextHolder.getContext()))
        {
            return null;
        }
        try
        {
            Context context = GlobalSettings.contextHolder.getContext();
            // GET_META_DATA is needed for info.metaData to be filled in at all.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle data = info.metaData;
            return (null == data) ? null : data.getString(name);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // A missing package is treated like a missing entry.
            return null;
        }
    }
}
