/*
 * Controls car mode and night mode, and reads the current mode type, through reflection on
 * android.app.UiModeManager. Load(appContext) runs once: it loads the class, fetches the system
 * service object from the given context, caches it in a static field, then resolves five methods
 * on it. Every public method takes a context only to pass it to Load(), so only the context from
 * the very first call is used. Later calls reuse the cached service.
 */
package com.briroto.android.hal;

import android.app.UiModeManager;
import android.content.Context;

import com.briroto.android.lib.Debug;

import java.lang.reflect.Method;

// Reflection implementation for later Android API versions
// Enables single application to deploy to different versions of Android API
// by using reflection to determine when features are available.
public class Reflection$_UiModeManager
{
    // android.app.UiModeManager
    private static boolean loaded = false;
    private static Class<?> uiModeManagerClass = null;
    private static Object uiModeManager = null;
    private static Method getCurrentModeTypeMethod = null;
    private static Method disableCarModeMethod = null;
    private static Method enableCarModeMethod = null;
    private static Method getNightModeMethod = null;
    private static Method setNightModeMethod = null;

    public static void Load(Context appContext)
    {
        // One-time load + initialize
        if (!loaded)
        {
            // Set first, so if the first context is null or the service lookup throws, the service
            // stays null for the rest of the process and every method becomes a no-op or returns
            // its default.
            loaded = true;

            try
            {
                uiModeManagerClass = Class.forName("android.app.UiModeManager");
                // Fetched once and shared by all callers; a null result leaves every method field
                // unresolved.
                uiModeManager = appContext.getSystemService("uimode"); //Context.UI_MODE_SERVICE
            }
            catch (Throwable e)
            {
            }
            if ((uiModeManager != null) && (uiModeManagerClass != null))
            {
                try
                {
                    // One try covers all five lookups in this order, so a missing method leaves
                    // the ones after it null while the earlier ones still work.
                    getCurrentModeTypeMethod = uiModeManagerClass.getMethod("getCurrentModeType");
                    disableCarModeMethod = uiModeManagerClass.getMethod("disableCarMode", int.class);
                    enableCarModeMethod = uiModeManagerClass.getMethod("enableCarMode", int.class);
                    getNightModeMethod = uiModeManagerClass.getMethod("getNightMode");
                    setNightModeMethod = uiModeManagerClass.getMethod("setNightMode", int.class);
                }
                catch (Throwable e)
                {
                    Debug.ex(e, false);
                }
            }
        }
    }

    public static int getCurrentModeType(Context appContext)
    {
        // Stays 0 when the service or method is missing or the call throws.
        int ret = 0;

        Load(appContext);

        if ((uiModeManager != null) && (getCurrentModeTypeMethod != null))
        {
            try
            {
                ret = (Integer)getCurrentModeTypeMethod.invoke(uiModeManager);
            }
            catch (Throwable e)
            {
                Debug.ex(e, false);
            }
        }

        return ret;
    }

    public static void disableCarMode(Context appContext, int flags)
    {
        Load(appContext);

        if ((uiModeManager != null) && (disableCarModeMethod != null))
        {
            try
            {
                disableCarModeMethod.invoke(uiModeManager, flags);
            }
            catch (Throwable e)
            {
                Debug.ex(e, false);
            }
        }
    }

    public static void enableCarMode(Context appContext, int flags)
    {
        Load(appContext);

        if ((uiModeManager != null) && (enableCarModeMethod != null))
        {
            try
            {
                enableCarModeMethod.invoke(uiModeManager, flags);
            }
            catch (Throwable e)
            {
                Debug.ex(e, false);
            }
        }
    }

    public static int getNightMode(Context appContext)
    {
        // Defaults to MODE_NIGHT_NO when night mode can't be read.
        int ret = UiModeManager.MODE_NIGHT_NO;

        Load(appContext);

        if ((uiModeManager != null) && (getNightModeMethod != null))
        {
            try
            {
                ret = (Integer)getNightModeMethod.invoke(uiModeManager);
            }
            catch (Throwable e)
            {
                Debug.ex(e, false);
            }
        }

        return ret;
    }

    public static void setNightMode(Context appContext, int mode)
    {
        Load(appContext);

        if ((uiModeManager != null) && (setNightModeMethod != null))
        {
            try
            {
                setNightModeMethod.invoke(uiModeManager, mode);
            }
            catch (Throwable e)
            {
                Debug.ex(e, false);
            }
        }
    }
}
