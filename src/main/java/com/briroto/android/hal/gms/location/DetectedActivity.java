/*
 * init loads the library class and its getType and getConfidence methods into static fields. Each
 * wrapper then reads the object it holds, and when init has not succeeded or a call fails, the
 * getters fall back to type 4 and confidence 0 instead of throwing.
 */
package com.briroto.android.hal.gms.location;

import java.lang.reflect.Method;

/**
 * Wraps a library DetectedActivity held as an untyped object and reads it reflectively.
 */
public class DetectedActivity
{
    public DetectedActivity(Object activity)
    {
        this.activity = activity;
    }

    public int getType()
    {
        try {
            // The library returns an int, which reflection boxes; the cast unboxes it here.
            return (Integer) typeMethod.invoke(activity);
        }
        catch (Throwable ex)
        {
        }

        // 4 is the library's UNKNOWN type.
        return 4;
    }

    public int getConfidence()
    {
        try {
            return (Integer) confidenceMethod.invoke(activity);
        }
        catch (Throwable ex)
        {
        }

        // 0 confidence stands for a value that could not be read.
        return 0;
    }

    public static boolean init()
    {
        try {
            _DetectedActivity = Class.forName("com.google.android.gms.location.DetectedActivity");
            typeMethod = _DetectedActivity.getMethod("getType");
            confidenceMethod = _DetectedActivity.getMethod("getConfidence");

            return true;
        }
        catch (Throwable ex)
        {
        }

        return false;
    }

    private Object activity = null;
    static public Class<?> _DetectedActivity = null;
    static private Method typeMethod = null;
    static private Method confidenceMethod = null;
}
