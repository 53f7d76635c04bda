/*
 * Wraps three Activity methods in reflective calls and builds ActionBar helpers on top of them.
 * Load finds the methods once on android.app.Activity and caches them in static fields. If a
 * lookup fails, its field stays null and the matching wrapper does nothing or returns null. The
 * ActionBar helpers get the bar through getActionBar and pass it to Reflection$_ActionBar, whose
 * wrappers ignore a null bar. So with a null activity or a missing getActionBar, each helper does
 * nothing or returns false.
 */
package com.briroto.android.hal;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.briroto.android.lib.Debug;

import java.lang.reflect.Method;

/**
 * Implements the Android Activity hooks.
 */
public class Reflection$_Activity
{
    /**
     * Set before the lookups so each one is tried only once, even when it fails.
     */
    private static boolean loaded = false;
    private static Method overridePendingTransitionMethod = null;
    private static Method getActionBarMethod = null;
    private static Method invalidateOptionsMenuMethod = null;

    private static void Load()
    {
        Method m;
        if (!loaded)
        {
            loaded = true;

            try
            {
                m = Activity.class.getMethod("overridePendingTransition", int.class, int.class);
                overridePendingTransitionMethod = m;
            }
            catch (Throwable ex)
            {
            }

            try
            {
                m = Activity.class.getMethod("getActionBar");
                getActionBarMethod = m;
            }
            catch (Throwable ex)
            {
            }

            try
            {
                m = Activity.class.getMethod("invalidateOptionsMenu");
                invalidateOptionsMenuMethod = m;
            }
            catch (Throwable ex)
            {
            }
        }
    }

    /**
     * enterAnim and exitAnim are autoboxed for invoke and passed unchanged; nothing happens for a
     * null activity or a missing method.
     */
    public static void overridePendingTransition(Activity activity, int enterAnim, int exitAnim)
    {
        if (null != activity)
        {
            Load();
            if (null != overridePendingTransitionMethod)
            {
                try
                {
                    overridePendingTransitionMethod.invoke(activity, enterAnim, exitAnim);
                }
                catch (Throwable e)
                {
                    Debug.ex(e, false);
                }
            }
        }
    }

    /**
     * Returns the action bar as a plain Object. It returns null when the activity is null, the
     * method is missing or the call throws. The Reflection$_ActionBar wrappers accept that null
     * and do nothing.
     */
    public static Object getActionBar(Activity activity)
    {
        if (null != activity)
        {
            Load();
            if (null != getActionBarMethod)
            {
                try
                {
                    return getActionBarMethod.invoke(activity);
                }
                catch (Throwable e)
                {
                    Debug.ex(e, false);
                }
            }
        }
        return null;
    }

    public static void invalidateOptionsMenu(Activity activity)
    {
        if (null != activity)
        {
            Load();
            if (null != invalidateOptionsMenuMethod)
            {
                try
                {
                    invalidateOptionsMenuMethod.invoke(activity);
                }
                catch (Throwable e)
                {
                    Debug.ex(e, false);
                }
            }
        }
    }

    /**
     * Each helper looks the bar up again on every call instead of caching it, so it always acts on
     * whatever getActionBar returns at that moment.
     */
    public static boolean ActionBarIsShowing(Activity activity)
    {
        return Reflection$_ActionBar.isShowing(getActionBar(activity));
    }

    public static void ActionBarSetDisplayHomeAsUpEnabled(Activity activity, boolean enabled)
    {
        Reflection$_ActionBar.setDisplayHomeAsUpEnabled(getActionBar(activity), enabled);
    }

    public static void ActionBarSetDisplayShowTitleEnabled(Activity activity, boolean enabled)
    {
        Reflection$_ActionBar.setDisplayShowTitleEnabled(getActionBar(activity), enabled);
    }

    public static void ActionBarSetDisplayShowHomeEnabled(Activity activity, boolean enabled)
    {
        Reflection$_ActionBar.setDisplayShowHomeEnabled(getActionBar(activity), enabled);
    }

    public static void ActionBarSetHomeButtonEnabled(Activity activity, boolean enabled)
    {
        Reflection$_ActionBar.setHomeButtonEnabled(getActionBar(activity), enabled);
    }

    public static void ActionBarSetDisplayShowCustomEnabled(Activity activity, boolean enabled)
    {
        Reflection$_ActionBar.setDisplayShowCustomEnabled(getActionBar(activity), enabled);
    }

    public static void ActionBarSetCustomView(Activity activity, View view)
    {
        Reflection$_ActionBar.setCustomView(getActionBar(activity), view);
    }

    public static void ActionBarSetLogo(Activity activity, Drawable logo)
    {
        Reflection$_ActionBar.setLogo(getActionBar(activity), logo);
    }
}
