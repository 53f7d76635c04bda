/*
 * Reads the totalMem field of ActivityManager.MemoryInfo by reflection, finding the field once and
 * caching it. A null object, a missing field or a failed read all give 0, and failed reads are
 * logged.
 */
package com.briroto.android.hal;

import android.app.ActivityManager;

import com.briroto.android.lib.Debug;

import java.lang.reflect.Field;

/**
 * Implements the Android ActivityManager.MemoryInfo hooks.
 */
public class Reflection$_ActivityManager_MemoryInfo
{
    private static boolean loaded = false;
    private static Field totalMemField = null;

    private static void Load()
    {
        Field f;
        if (!loaded)
        {
            loaded = true;

            try
            {
                f = ActivityManager.MemoryInfo.class.getField("totalMem");
                totalMemField = f;
            }
            catch (Throwable e)
            {
            }
        }
    }

    public static long totalMem(ActivityManager.MemoryInfo obj)
    {
        if (null != obj)
        {
            Load();
            if (null != totalMemField)
            {
                try
                {
                    // Field.get boxes the long value as a Long, which the cast unboxes.
                    return (Long) totalMemField.get(obj);
                }
                catch (Throwable e)
                {
                    Debug.ex(e, false);
                }
            }
        }
        return 0;
    }
}
