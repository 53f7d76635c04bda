/*
 * Reads Configuration.screenLayout and calls Configuration.setLocale through reflection, with Load
 * finding both once. screenLayout gives 0 for a null configuration, a missing field or a failed
 * read. setLocale sets the public locale field directly when the method was not found.
 */
package com.briroto.android.hal;

import android.content.res.Configuration;

import com.briroto.android.lib.Debug;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Implements the Android Configuration hooks.
 */
public class Reflection$_Configuration
{
    private static boolean loaded = false;
    private static Field screenLayoutField = null;
    private static Method setLocaleMethod = null;

    private static void Load()
    {
        Field f;
        if (!loaded)
        {
            loaded = true;

            try
            {
                f = Configuration.class.getField("screenLayout");
                screenLayoutField = f;
            }
            catch (Throwable e)
            {
            }

            try
            {
                Method m = Configuration.class.getMethod("setLocale", Locale.class);
                setLocaleMethod = m;
            }
            catch (Throwable ex)
            {
            }
        }
    }

    public static int screenLayout(Configuration obj)
    {
        if (null != obj)
        {
            Load();
            if (null != screenLayoutField)
            {
                try
                {
                    // Field.get boxes the int field as an Integer, which the cast unboxes.
                    return (Integer) screenLayoutField.get(obj);
                }
                catch (Throwable e)
                {
                    Debug.ex(e, false);
                }
            }
        }
        return 0;
    }

    public static void setLocale(Configuration configuration, Locale locale)
    {
        if (null != configuration)
        {
            Load();
            if (null != setLocaleMethod)
            {
                try
                {
                    setLocaleMethod.invoke(configuration, locale);
                }
                catch (Throwable e)
                {
                    Debug.ex(e, false);
                }
            }
            else
            {
                // Used only when the method lookup failed; a failed invocation is logged and does
                // not reach this assignment.
                configuration.locale = locale;
            }
        }
    }
}
