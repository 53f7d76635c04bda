/*
 * Detects at run time whether the Google Play services client library is present and which wrapper
 * generation, gms7 or gms6, can drive it, then routes support checks and client construction to
 * that generation. init must run first: it resolves the library class by reflection, caches its
 * availability method and version code, and sets at most one of the two generation flags,
 * preferring gms7. Until then, or if every probe fails, the support checks return false and the
 * factory methods return null, so callers must handle a null client.
 */
package com.briroto.android.hal.gms.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.briroto.android.hal.gms.gms7.location.ActivityRecognitionClient;
import com.briroto.android.hal.gms.gms7.location.LocationClient;
import com.briroto.android.hal.gms.location.ActivityRecognitionResult;
import com.briroto.android.hal.gms.location.DetectedActivity;
import com.briroto.android.hal.gms.location.Geofence;
import com.briroto.android.hal.gms.location.LocationRequest;

import java.lang.reflect.Method;

public class GooglePlayServicesUtil
{
    public static boolean isSupported(Context context)
    {
        // Only a status of 0 counts as available, so the fallback 1 from
        // isGooglePlayServicesAvailable reads as unsupported.
        return (isGooglePlayServicesAvailable(context) == 0);
    }

    public static boolean isActivityRecognitionSupported(Context context)
    {
        if (gms7Available) {
            return ActivityRecognitionClient.isSupported(context);
        } else if (gms6Available) {
            return com.briroto.android.hal.gms.gms6.location.ActivityRecognitionClient.isSupported(context);
        }

        return false;
    }

    public static boolean isGeofencingSupported(Context context)
    {
        if (gms7Available) {
            return LocationClient.isGeofencingSupported(context);
        } else if (gms6Available) {
            return com.briroto.android.hal.gms.gms6.location.LocationClient.isGeofencingSupported(context);
        }

        return false;
    }

    public static boolean isLocationSupported(Context context)
    {
        if (gms7Available) {
            return LocationClient.isLocationSupported(context);
        } else if (gms6Available) {
            return com.briroto.android.hal.gms.gms6.location.LocationClient.isLocationSupported(context);
        }

        return false;
    }

    /**
     * Both the installed services package and the client library's version code must reach
     * requiredVersion; for example required 5000 with installed 6000 and library 4000 gives false.
     * The library code stays 0 until init reads it, so any positive requirement fails before init.
     */
    public static boolean isVersionSupported(Context context, int requiredVersion)
    {
        boolean supported = false;
        
        try {
            // A missing package makes getPackageInfo throw NameNotFoundException, which the empty
            // catch turns into false.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            if (packageInfo != null) {
                int installedVersion = packageInfo.versionCode;
                if (installedVersion >= requiredVersion) {
                    if (GOOGLE_PLAY_SERVICES_VERSION_CODE >= requiredVersion) {
                        supported = true;
                    }
                }
            }
        }
        catch (Throwable ex)
        {
        }

        return supported;
    }

    /**
     * Calls the cached library method reflectively; before init or on any reflection failure it
     * returns 1 instead of a library status.
     */
    public static int isGooglePlayServicesAvailable(Context context)
    {
        try {
            if (utilClass != null) {
                return (Integer) availabilityMethod.invoke(null, context);
            }
        }
        catch (Throwable ex)
        {
        }

        return 1;
    }

    public static boolean init()
    {
        try {
            // A non-null cached class marks an earlier lookup, so later calls return true without
            // probing again.
            if (utilClass != null) {
                return true;
            }

            // Cache util class, and method instance
            utilClass = Class.forName("com.google.android.gms.common.GooglePlayServicesUtil");
            // A missing class or method throws here, leaving both flags false so init returns
            // false.
            availabilityMethod = utilClass.getMethod("isGooglePlayServicesAvailable", Context.class);

            if (utilClass != null) {
                // See if Google Play 7 is available, or only Google Play 6
                DetectedActivity.init();
                ActivityRecognitionResult.init();
                LocationRequest.init();
                Geofence.init();
                // The gms6 wrappers are only tried when gms7 fails, which keeps at most one flag
                // true.
                gms7Available = com.briroto.android.hal.gms.gms7.common.GooglePlayServicesClient.init();
                if (!gms7Available) {
                    gms6Available = com.briroto.android.hal.gms.gms6.common.GooglePlayServicesClient.init();
                }
            }

            // Store the client library's version code
            GOOGLE_PLAY_SERVICES_VERSION_CODE = utilClass.getDeclaredField("GOOGLE_PLAY_SERVICES_VERSION_CODE").getInt(utilClass);
        }
        catch (Throwable ex)
        {
        }

        // The result depends only on the generation flags; if the version read throws after a
        // successful probe, this still returns true with the version code left at 0.
        return (gms7Available || gms6Available);
    }

    /**
     * Builds the gms7 wrapper when available, else the gms6 one; both take the same callback
     * types, and the result is null when init found neither.
     */
    public static com.briroto.android.hal.gms.location.ActivityRecognitionClient createActivityRecognitionClient(Context context, GooglePlayServicesClient.ConnectionCallbacks connCallbacks, GooglePlayServicesClient.OnConnectionFailedListener connListener)
    {
        if (gms7Available) {
            return new ActivityRecognitionClient(context, connCallbacks, connListener);
        } else if (gms6Available) {
            return new com.briroto.android.hal.gms.gms6.location.ActivityRecognitionClient(context, connCallbacks, connListener);
        }

        return null;
    }

    /**
     * Same routing as the activity recognition factory, returning null without a detected
     * generation.
     */
    public static com.briroto.android.hal.gms.location.LocationClient createLocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks connCallbacks, GooglePlayServicesClient.OnConnectionFailedListener connListener)
    {
        if (gms7Available) {
            return new LocationClient(context, connCallbacks, connListener);
        } else if (gms6Available) {
            return new com.briroto.android.hal.gms.gms6.location.LocationClient(context, connCallbacks, connListener);
        }

        return null;
    }

    /**
     * Wraps a geofence intent in the matching generation's event type, or returns null without a
     * detected generation.
     */
    public static com.briroto.android.hal.gms.location.LocationClient.GeofencingEvent getGeofencingEventFromIntent(Context context, Intent intent)
    {
        if (gms7Available) {
            return new com.briroto.android.hal.gms.gms7.location.LocationClient.GeofencingEvent(intent);
        } else if (gms6Available) {
            return new com.briroto.android.hal.gms.gms6.location.LocationClient.GeofencingEvent(intent);
        }

        return null;
    }

    /**
     * Non-null once init has resolved the library class; it also guards the reflective call in
     * isGooglePlayServicesAvailable.
     */
    private static Class<?> utilClass = null;
    private static Method availabilityMethod = null;
    /**
     * Public and writable; stays 0 until init reads the library's constant.
     */
    public static int GOOGLE_PLAY_SERVICES_VERSION_CODE = 0;
    /**
     * Set by init only; at most one of these two flags is true.
     */
    private static boolean gms7Available = false;
    private static boolean gms6Available = false;
}
