package com.briroto.android.hal;

import android.app.ActivityManager;

import com.briroto.android.lib.Debug;

import java.lang.reflect.Field;

// Reflection implementation for later Android API versions
// Enables single application to deploy to different versions of Android API
// by using reflection to determine when features are available.
public class Reflection$_RunningAppProcessInfo
{
    // android.app.ActivityManager.RunningAppProcessInfo
    private static boolean  loaded                          = false;
    private static Field    importanceReasonCodeField       = null;

    private static void Load()
    {
        // One-time load + initialize
        if (!loaded)
        {
            loaded = true;
            try
            {
                importanceReasonCodeField = ActivityManager.RunningAppProcessInfo.class.getField("importanceReasonCode");
            }
            catch (Throwable e)
            {
            }
        }
    }

    /**
     * Returns REASON_UNKNOWN for null input, a missing field or a failed read.
     */
    public static int importanceReasonCode(ActivityManager.RunningAppProcessInfo running)
    {
        int code = ActivityManager.RunningAppProcessInfo.REASON_UNKNOWN;
        if (running != null)
        {
            Load();

            if (importanceReasonCodeField != null)
            {
                try
                {
                    // Field.get boxes the int field, hence the Integer cast.
                    code = (Integer)importanceReasonCodeField.get(running);
                }
                catch (Throwable e)
                {
                    Debug.ex(e, false);
                }
            }
        }
        return code;
    }
}
