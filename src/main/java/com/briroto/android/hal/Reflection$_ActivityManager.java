/*
 * Wraps ActivityManager memory queries in reflective calls. Load finds each method once and caches
 * it in a static field. Each wrapper returns null or zero when its method was not found or the
 * call throws, and logs the throw through the library's Debug.ex. getMyMemoryState has a second
 * route: when reflection fails, it searches getRunningAppProcesses for the current process id.
 * android.os.Debug is imported here, so the library's Debug class is written with its full name.
 */
package com.briroto.android.hal;

import android.app.ActivityManager;
import android.os.Debug;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Implements the Android ActivityManager hooks.
 */
public class Reflection$_ActivityManager
{
    private static boolean loaded = false;
    private static Method getProcessMemoryInfoMethod = null;
    private static Method getMemoryClassMethod = null;
    private static Method getLargeMemoryClassMethod = null;
    private static Method getMyMemoryStateMethod = null;

    private static void Load()
    {
        Method m;
        if (!loaded)
        {
            loaded = true;

            try
            {
                // int[].class matches the single array parameter of getProcessMemoryInfo.
                m = ActivityManager.class.getMethod("getProcessMemoryInfo", int[].class);
                getProcessMemoryInfoMethod = m;
            }
            catch (Throwable e)
            {
            }

            try
            {
                m = ActivityManager.class.getMethod("getMemoryClass");
                getMemoryClassMethod = m;
            }
            catch (Throwable e)
            {
            }

            try
            {
                m = ActivityManager.class.getMethod("getLargeMemoryClass");
                getLargeMemoryClassMethod = m;
            }
            catch (Throwable e)
            {
            }

            try
            {
                m = ActivityManager.class.getMethod("getMyMemoryState", ActivityManager.RunningAppProcessInfo.class);
                getMyMemoryStateMethod = m;
            }
            catch (Throwable e)
            {
            }
        }
    }

    /**
     * Returns null when the method is missing or the call throws; activityManager is not
     * null-checked here, and a null receiver makes invoke throw, which ends in that logged null.
     */
    public static android.os.Debug.MemoryInfo[] getProcessMemoryInfo(ActivityManager activityManager, int[] pids)
    {
        Load();
        if (null != getProcessMemoryInfoMethod)
        {
            try
            {
                // Wrapping pids in an Object[] makes the whole array the one argument to invoke.
                return (android.os.Debug.MemoryInfo[]) getProcessMemoryInfoMethod.invoke(activityManager, new Object[] { pids });
            }
            catch (Throwable e)
            {
                com.briroto.android.lib.Debug.ex(e, false);
            }
        }
        return null;
    }

    /**
     * A result of 0 means the method was missing or the call failed; a real memory class comes
     * back unboxed from the Integer.
     */
    public static int getMemoryClass(ActivityManager activityManager)
    {
        Load();
        if (null != getMemoryClassMethod)
        {
            try
            {
                return (Integer) getMemoryClassMethod.invoke(activityManager);
            }
            catch (Throwable e)
            {
                com.briroto.android.lib.Debug.ex(e, false);
            }
        }
        return 0;
    }

    public static int getLargeMemoryClass(ActivityManager activityManager)
    {
        Load();
        if (null != getLargeMemoryClassMethod)
        {
            try
            {
                return (Integer) getLargeMemoryClassMethod.invoke(activityManager);
            }
            catch (Throwable e)
            {
                com.briroto.android.lib.Debug.ex(e, false);
            }
        }
        return 0;
    }

    /**
     * Returns this process's RunningAppProcessInfo, filled by the reflected call or taken from the
     * process list, or null when neither route finds it.
     */
    public static ActivityManager.RunningAppProcessInfo getMyMemoryState(ActivityManager activityManager)
    {
        Load();
        ActivityManager.RunningAppProcessInfo outState;
        if (null != getMyMemoryStateMethod)
        {
            try
            {
                outState = new ActivityManager.RunningAppProcessInfo();
                // The receiver is null, so this works only if getMyMemoryState is static; the call
                // fills outState in place instead of returning a value.
                getMyMemoryStateMethod.invoke(null, outState);
                return outState;
            }
            catch (Throwable e)
            {
                com.briroto.android.lib.Debug.ex(e, false);
            }
        }
        // Fall back to scanning the running processes for our own pid.
        int myPid = android.os.Process.myPid();
        List<ActivityManager.RunningAppProcessInfo> items = Helpers.emptyIfNull(activityManager.getRunningAppProcesses());
        for (ActivityManager.RunningAppProcessInfo item : items)
        {
            // Matched by pid alone; the first entry with this process's pid is returned.
            if (item.pid == myPid)
            {
                return item;
            }
        }
        return null;
    }
}
