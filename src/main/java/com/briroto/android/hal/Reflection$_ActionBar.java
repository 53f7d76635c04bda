/*
 * Calls ActionBar methods by reflection on an untyped action bar object, so callers need no
 * compile-time link to android.app.ActionBar. Load finds the class and each method once, lazily,
 * on the first call that has a non-null bar, and caches them in static fields. A lookup that
 * throws leaves its field null. Each public wrapper then does nothing, or returns false, when the
 * bar is null or its method was not found. Any failure during the call goes to Debug.ex instead of
 * being thrown. All callers share the cache, and nothing in the shown code locks it.
 */
package com.briroto.android.hal;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.briroto.android.lib.Debug;

import java.lang.reflect.Method;

/**
 * Implements the Android ActionBar hooks.
 */
public class Reflection$_ActionBar
{
    /**
     * Set on entry to Load, before any lookup, so a failed lookup is never retried: a missing
     * class or method stays null for as long as this class stays loaded.
     */
    private static boolean loaded = false;
    /**
     * Null when android.app.ActionBar cannot be loaded; then every method field below also stays
     * null and every wrapper becomes a no-op.
     */
    private static Class<?> actionBarClass = null;
    private static Method isShowingMethod = null;
    private static Method setDisplayHomeAsUpEnabledMethod = null;
    private static Method setDisplayShowHomeEnabledMethod = null;
    private static Method setDisplayShowCustomEnabledMethod = null;
    private static Method setDisplayShowTitleEnabledMethod = null;
    private static Method setCustomViewMethod = null;
    private static Method setHomeButtonEnabledMethod = null;
    private static Method setLogoMethod = null;

    /**
     * Each class and method lookup sits in its own try block, so one missing method does not stop
     * the others from being found.
     */
    private static void Load()
    {
        Method m;
        if (!loaded)
        {
            loaded = true;

            try
            {
                actionBarClass = Class.forName("android.app.ActionBar");
            }
            catch (Throwable e)
            {
            }

            if (null != actionBarClass)
            {
                try
                {
                    // getMethod finds only public methods, declared or inherited; a
                    // NoSuchMethodException lands in the empty catch and leaves the field null.
                    m = actionBarClass.getMethod("isShowing");
                    isShowingMethod = m;
                }
                catch (Throwable ex)
                {
                }

                try
                {
                    // The parameter type must be the primitive boolean.class to match the real
                    // signature; Boolean.class would not find the method.
                    m = actionBarClass.getMethod("setDisplayHomeAsUpEnabled", boolean.class);
                    setDisplayHomeAsUpEnabledMethod = m;
                }
                catch (Throwable ex)
                {
                }

                try
                {
                    m = actionBarClass.getMethod("setDisplayShowTitleEnabled", boolean.class);
                    setDisplayShowTitleEnabledMethod = m;
                }
                catch (Throwable ex)
                {
                }

                try
                {
                    m = actionBarClass.getMethod("setDisplayShowHomeEnabled", boolean.class);
                    setDisplayShowHomeEnabledMethod = m;
                }
                catch (Throwable ex)
                {
                }

                try
                {
                    m = actionBarClass.getMethod("setDisplayShowCustomEnabled", boolean.class);
                    setDisplayShowCustomEnabledMethod = m;
                }
                catch (Throwable ex)
                {
                }

                try
                {
                    m = actionBarClass.getMethod("setCustomView", View.class);
                    setCustomViewMethod = m;
                }
                catch (Throwable ex)
                {
                }

                try
                {
                    m = actionBarClass.getMethod("setHomeButtonEnabled", boolean.class);
                    setHomeButtonEnabledMethod = m;
                }
                catch (Throwable ex)
                {
                }

                try
                {
                    m = actionBarClass.getMethod("setLogo", Drawable.class);
                    setLogoMethod = m;
                }
                catch (Throwable ex)
                {
                }
            }
        }
    }

    /**
     * Returns true only when the bar is non-null, isShowing was found and the call itself returns
     * true; every other case, including a thrown invocation, yields false.
     */
    public static boolean isShowing(Object actionBar)
    {
        if (null != actionBar)
        {
            // Load runs only after the null check, so a null bar never triggers the reflective
            // lookups.
            Load();
            if (null != isShowingMethod)
            {
                try
                {
                    // invoke returns a boxed Boolean, which the cast unboxes for the boolean
                    // return.
                    return (Boolean) isShowingMethod.invoke(actionBar);
                }
                catch (Throwable e)
                {
                    // After logging, control falls through to the final return false.
                    Debug.ex(e, false);
                }
            }
        }
        return false;
    }

    public static void setDisplayHomeAsUpEnabled(Object actionBar, boolean enabled)
    {
        if (null != actionBar)
        {
            Load();
            if (null != setDisplayHomeAsUpEnabledMethod)
            {
                try
                {
                    // enabled is autoboxed for invoke, and reflection unboxes it to match the
                    // boolean parameter.
                    setDisplayHomeAsUpEnabledMethod.invoke(actionBar, enabled);
                }
                catch (Throwable e)
                {
                    Debug.ex(e, false);
                }
            }
        }
    }

    public static void setDisplayShowTitleEnabled(Object actionBar, boolean enabled)
    {
        if (null != actionBar)
        {
            Load();
            if (null != setDisplayShowTitleEnabledMethod)
            {
                try
                {
                    setDisplayShowTitleEnabledMethod.invoke(actionBar, enabled);
                }
                catch (Throwable e)
                {
                    Debug.ex(e, false);
                }
            }
        }
    }

    public static void setDisplayShowHomeEnabled(Object actionBar, boolean enabled)
    {
        if (null != actionBar)
        {
            Load();
            if (null != setDisplayShowHomeEnabledMethod)
            {
                try
                {
                    setDisplayShowHomeEnabledMethod.invoke(actionBar, enabled);
                }
                catch (Throwable e)
                {
                    Debug.ex(e, false);
                }
            }
        }
    }

    public static void setDisplayShowCustomEnabled(Object actionBar, boolean enabled)
    {
        if (null != actionBar)
        {
            Load();
            if (null != setDisplayShowCustomEnabledMethod)
            {
                try
                {
                    setDisplayShowCustomEnabledMethod.invoke(actionBar, enabled);
                }
                catch (Throwable e)
                {
                    Debug.ex(e, false);
                }
            }
        }
    }

    /**
     * Only the bar is null-checked; customView is passed straight through to the reflected call,
     * null included.
     */
    public static void setCustomView(Object actionBar, View customView)
    {
        if (null != actionBar)
        {
            Load();
            if (null != setCustomViewMethod)
            {
                try
                {
                    setCustomViewMethod.invoke(actionBar, customView);
                }
                catch (Throwable e)
                {
                    Debug.ex(e, false);
                }
            }
        }
    }

    public static void setHomeButtonEnabled(Object actionBar, boolean enabled)
    {
        if (null != actionBar)
        {
            Load();
            if (null != setHomeButtonEnabledMethod)
            {
                try
                {
                    setHomeButtonEnabledMethod.invoke(actionBar, enabled);
                }
                catch (Throwable e)
                {
                    Debug.ex(e, false);
                }
            }
        }
    }

    /**
     * As with setCustomView, logo is not checked and goes to the reflected call as given.
     */
    public static void setLogo(Object actionBar, Drawable logo)
    {
        if (null != actionBar)
        {
            Load();
            if (null != setLogoMethod)
            {
                try
                {
                    setLogoMethod.invoke(actionBar, logo);
                }
                catch (Throwable e)
                {
                    Debug.ex(e, false);
                }
            }
        }
    }
}
