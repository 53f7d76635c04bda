/*
 * Reads activity recognition results from the gms location library without a compile-time
 * dependency. init must succeed first: it loads the library class and three Method objects into
 * static fields. The static methods then call the library's static methods on an Intent, and
 * getMostProbableActivity calls the held object and wraps the answer in DetectedActivity. Until
 * init succeeds, every call meets a null Method, and the catch turns that into false or null.
 */
package com.briroto.android.hal.gms.location;

import android.content.Intent;

import java.lang.reflect.Method;

/**
 * Wraps a library ActivityRecognitionResult taken from an Intent and reads it reflectively.
 */
public class ActivityRecognitionResult
{
    public static boolean hasResult(Intent intent)
    {
        try {
            // The static method is called with a null receiver, and its Boolean result is unboxed;
            // any failure, including an init that never ran, gives false.
            return (Boolean) hasResultMethod.invoke(null, intent);
        }
        catch (Throwable ex)
        {
        }

        return false;
    }

    /**
     * Null when the Intent carries no result or the library is missing.
     */
    public static ActivityRecognitionResult extractResult(Intent intent)
    {
        try {
            Object result = extractResultMethod.invoke(null, intent);
            if (result != null) {
                return new ActivityRecognitionResult(result);
            }
        }
        catch (Throwable ex)
        {
        }

        return null;
    }

    public DetectedActivity getMostProbableActivity()
    {
        try {
            // The library's answer is wrapped only when non-null; a null answer or a failed call
            // both give null.
            Object activity = mostProbableActivityMethod.invoke(result);
            if (activity != null) {
                return new DetectedActivity(activity);
            }
        }
        catch (Throwable ex)
        {
        }

        return null;
    }

    private ActivityRecognitionResult(Object result)
    {
        this.result = result;
    }

    public static boolean init()
    {
        try {
            // Class.forName throws when the library is absent, and init then returns false; fields
            // assigned before a failing step keep their values.
            _ActivityRecognitionResult = Class.forName("com.google.android.gms.location.ActivityRecognitionResult");
            hasResultMethod = _ActivityRecognitionResult.getMethod("hasResult", Intent.class);
            extractResultMethod = _ActivityRecognitionResult.getMethod("extractResult", Intent.class);
            mostProbableActivityMethod = _ActivityRecognitionResult.getMethod("getMostProbableActivity");

            return true;
        }
        catch (Throwable ex)
        {
        }

        return false;
    }

    private Object result = null;
    static public Class<?> _ActivityRecognitionResult = null;
    static private Method hasResultMethod = null;
    static private Method extractResultMethod = null;
    static private Method mostProbableActivityMethod = null;
}
