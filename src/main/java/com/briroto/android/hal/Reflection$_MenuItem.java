/*
 * Gives menu items action-bar behavior through reflection, so code can call setShowAsAction and
 * getActionView without linking to them. Load() runs once, on the first call to any public method,
 * and caches both MenuItem methods. The two flag values are read from MenuItem's constants only
 * when setShowAsAction exists; otherwise the field defaults stay. Calls whose method was not found
 * do nothing or return null.
 */
package com.briroto.android.hal;

import android.view.MenuItem;
import android.view.View;

import com.briroto.android.lib.Debug;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

// Reflection implementation for later Android API versions
// Enables single application to deploy to different versions of Android API
// by using reflection to determine when features are available.
public class Reflection$_MenuItem
{
    // android.view.MenuItem
    private static boolean  loaded                  = false;
    private static Method   setShowAsActionMethod   = null;
    private static Method   getActionViewMethod     = null;
    /**
     * Fallback flag values, returned when the matching MenuItem constant can't be read; if
     * setShowAsAction is missing, passing them changes nothing because setShowAsAction then does
     * nothing.
     */
    private static int      showAsActionIfRoom      = 0x00000001;
    private static int      showAsActionWithText    = 0x00000004;

    private static void Load()
    {
        // One-time load + initialize
        if (!loaded)
        {
            // Set first so the lookups run at most once, even when they fail.
            loaded = true;
            try
            {
                setShowAsActionMethod = MenuItem.class.getMethod("setShowAsAction", int.class);
            }
            catch (Throwable e)
            {
            }
            try
            {
                getActionViewMethod = MenuItem.class.getMethod("getActionView");
            }
            catch (Throwable e)
            {
            }

            if (setShowAsActionMethod != null)
            {
                try
                {
                    Field field = MenuItem.class.getField("SHOW_AS_ACTION_IF_ROOM");
                    showAsActionIfRoom = field.getInt(null);
                }
                catch (Throwable e)
                {
                }
                try
                {
                    Field field = MenuItem.class.getField("SHOW_AS_ACTION_WITH_TEXT");
                    showAsActionWithText = field.getInt(null);
                }
                catch (Throwable e)
                {
                }
            }
        }
    }

    public static int SHOW_AS_ACTION_IF_ROOM()
    {
        Load();

        return showAsActionIfRoom;
    }

    public static int SHOW_AS_ACTION_WITH_TEXT()
    {
        Load();

        return showAsActionWithText;
    }

    public static void setShowAsAction(MenuItem item, int flags)
    {
        Load();

        if (setShowAsActionMethod != null)
        {
            try
            {
                setShowAsActionMethod.invoke(item, flags);
            }
            catch (Throwable e)
            {
                Debug.ex(e, false);
            }
        }
    }

    public static View getActionView(MenuItem item)
    {
        Load();

        View view = null;

        if (getActionViewMethod != null)
        {
            try
            {
                // Null when getActionView is unavailable or the call throws; the cast assumes the
                // framework returns a View.
                view = (View)getActionViewMethod.invoke(item);
            }
            catch (Throwable e)
            {
                Debug.ex(e, false);
            }
        }

        return view;
    }
}
