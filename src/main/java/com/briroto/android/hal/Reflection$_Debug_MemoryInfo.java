/*
 * Reads the total PSS, private dirty and shared dirty figures from a Debug.MemoryInfo by
 * reflection. Load finds the three getters once and caches them. Each reader returns 0 when its
 * getter is missing or the call throws, and logs the throw via the library's Debug.ex. That Debug
 * is written with its full name because android.os.Debug is imported.
 */
package com.briroto.android.hal;

import android.os.Debug;

import java.lang.reflect.Method;

/**
 * Implements the Android Debug.MemoryInfo hooks.
 */
public class Reflection$_Debug_MemoryInfo
{
    /**
     * Set at the start of Load, so each getter lookup is tried only once, even when it fails.
     */
    private static boolean loaded = false;
    private static Method getTotalPrivateDirtyMethod = null;
    private static Method getTotalPssMethod = null;
    private static Method getTotalSharedDirtyMethod = null;

    private static void Load()
    {
        Method m;
        if (!loaded)
        {
            loaded = true;

            try
            {
                m = Debug.MemoryInfo.class.getMethod("getTotalPrivateDirty");
                getTotalPrivateDirtyMethod = m;
            }
            catch (Throwable e)
            {
            }

            try
            {
                m = Debug.MemoryInfo.class.getMethod("getTotalPss");
                getTotalPssMethod = m;
            }
            catch (Throwable e)
            {
            }

            try
            {
                m = Debug.MemoryInfo.class.getMethod("getTotalSharedDirty");
                getTotalSharedDirtyMethod = m;
            }
            catch (Throwable e)
            {
            }
        }
    }

    /**
     * memoryInfo is not null-checked; a null receiver makes invoke throw, which is logged and
     * gives 0.
     */
    public static int getTotalPss(android.os.Debug.MemoryInfo memoryInfo)
    {
        Load();
        if (null != getTotalPssMethod)
        {
            try
            {
                // The getter's int result comes back boxed as an Integer and is unboxed by the
                // cast.
                return (Integer) getTotalPssMethod.invoke(memoryInfo);
            }
            catch (Throwable e)
            {
                com.briroto.android.lib.Debug.ex(e, false);
            }
        }
        return 0;
    }

    public static int getTotalPrivateDirty(android.os.Debug.MemoryInfo memoryInfo)
    {
        Load();
        if (null != getTotalPrivateDirtyMethod)
        {
            try
            {
                return (Integer) getTotalPrivateDirtyMethod.invoke(memoryInfo);
            }
            catch (Throwable e)
            {
                com.briroto.android.lib.Debug.ex(e, false);
            }
        }
        return 0;
    }

    public static int getTotalSharedDirty(android.os.Debug.MemoryInfo memoryInfo)
    {
        Load();
        if (null != getTotalSharedDirtyMethod)
        {
            try
            {
                return (Integer) getTotalSharedDirtyMethod.invoke(memoryInfo);
            }
            catch (Throwable e)
            {
                com.briroto.android.lib.Debug.ex(e, false);
            }
        }
        return 0;
    }
}
