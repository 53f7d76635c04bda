/*
 * Reads the install and update timestamps of a PackageInfo through reflection, returning 0
 * wherever a field is missing. Load() resolves both public fields on the first call that gets a
 * non-null PackageInfo. Each field is looked up in its own try, so one missing field doesn't hide
 * the other.
 */
package com.briroto.android.hal;

import android.content.pm.PackageInfo;

import com.briroto.android.lib.Debug;

import java.lang.reflect.Field;

// Reflection implementation for later Android API versions
// Enables single application to deploy to different versions of Android API
// by using reflection to determine when features are available.
public class Reflection$_PackageInfo
{
    // android.content.pm.PackageInfo
    private static boolean  loaded                  = false;
    private static Field    firstInstallTimeField   = null;
    private static Field    lastUpdateTimeField     = null;

    private static void Load()
    {
        // One-time load + initialize
        if (!loaded)
        {
            loaded = true;
            try
            {
                firstInstallTimeField = PackageInfo.class.getField("firstInstallTime");
            }
            catch (Throwable e)
            {
            }
            try
            {
                lastUpdateTimeField = PackageInfo.class.getField("lastUpdateTime");
            }
            catch (Throwable e)
            {
            }
        }
    }

    public static long firstInstallTime(PackageInfo packageInfo)
    {
        long time = 0;
        // A null PackageInfo returns 0 without running Load().
        if (packageInfo != null)
        {
            Load();

            if (firstInstallTimeField != null)
            {
                try
                {
                    // Field.get boxes the long value, so it is unboxed through Long; a failure is
                    // logged and 0 is kept.
                    time = (Long)firstInstallTimeField.get(packageInfo);
                }
                catch (Throwable e)
                {
                    Debug.ex(e, false);
                }
            }
        }
        return time;
    }

    public static long lastUpdateTime(PackageInfo packageInfo)
    {
        long time = 0;
        if (packageInfo != null)
        {
            Load();

            if (lastUpdateTimeField != null)
            {
                try
                {
                    time = (Long)lastUpdateTimeField.get(packageInfo);
                }
                catch (Throwable e)
                {
                    Debug.ex(e, false);
                }
            }
        }
        return time;
    }
}
