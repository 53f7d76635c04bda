package com.briroto.android.hal;

import android.content.pm.PackageManager;

import com.briroto.android.lib.Debug;

import java.lang.reflect.Method;

// Reflection implementation for later Android API versions
// Enables single application to deploy to different versions of Android API
// by using reflection to determine when features are available.
public class Reflection$_PackageManager
{
    // android.content.pm.PackageManager
    private static boolean  loaded                  = false;
    private static Method   hasSystemFeatureMethod  = null;

    private static void Load()
    {
        // One-time load + initialize
        if (!loaded)
        {
            loaded = true;
            try
            {
                hasSystemFeatureMethod = PackageManager.class.getMethod("hasSystemFeature", String.class);
            }
            catch (Throwable e)
            {
            }
        }
    }

    /**
     * Returns false when the method is unavailable or the call throws, so a missing API reads the
     * same as a missing feature.
     */
    public static boolean hasSystemFeature(PackageManager packageManager, String name)
    {
        boolean ret = false;

        Load();

        if (hasSystemFeatureMethod != null)
        {
            try
            {
                ret = (Boolean)hasSystemFeatureMethod.invoke(packageManager, name);
            }
            catch (Throwable e)
            {
                Debug.ex(e, false);
            }
        }

        return ret;
    }
}
