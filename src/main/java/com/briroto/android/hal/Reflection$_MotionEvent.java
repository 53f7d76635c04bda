package com.briroto.android.hal;

import android.view.MotionEvent;

import com.briroto.android.lib.Debug;

import java.lang.reflect.Method;

// Reflection implementation for later Android API versions
// Enables single application to deploy to different versions of Android API
// by using reflection to determine when features are available.
public class Reflection$_MotionEvent
{
    // android.view.MotionEvent
    private static boolean  loaded                  = false;
    private static Method   getActionMaskedMethod   = null;

    private static void Load()
    {
        // One-time load + initialize
        if (!loaded)
        {
            loaded = true;

            try
            {
                getActionMaskedMethod = MotionEvent.class.getMethod("getActionMasked");
            }
            catch (Throwable e)
            {
                getActionMaskedMethod = null;
            }
        }
    }

    /**
     * Falls back to getAction(), which also carries pointer-index bits, so the result can differ
     * from the masked value for multi-pointer events.
     */
    public static int getActionMasked(MotionEvent motionEvent)
    {
        Load();

        if (getActionMaskedMethod != null)
        {
            try
            {
                // A failure is logged and falls through to getAction().
                return (Integer)getActionMaskedMethod.invoke(motionEvent);
            }
            catch (Throwable e)
            {
                Debug.ex(e, false);
            }
        }

        return motionEvent.getAction();
    }
}
