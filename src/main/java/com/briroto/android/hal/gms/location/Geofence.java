/*
 * Lets callers build and read gms location geofences without a compile-time dependency.
 * Geofence.init loads the library Geofence class and getRequestId, then runs Builder.init for the
 * builder class and its setters. A Builder makes one library builder when constructed, forwards
 * each setter through invoke, and build wraps the library result in a Geofence whose self() is
 * passed on. If init has not succeeded, every reflective call fails silently, leaving null objects
 * and results.
 */
package com.briroto.android.hal.gms.location;

import java.lang.reflect.Method;

/**
 * Wraps a library Geofence held as an untyped object and reads it reflectively.
 */
public class Geofence
{
    public Geofence(Object geofence)
    {
        this.geofence = geofence;
    }

    /**
     * The wrapped library object, as handed to the location client.
     */
    public Object self()
    {
        // May return null when the builder's build call failed.
        return geofence;
    }

    public String getRequestId()
    {
        try {
            return (String) requestIdMethod.invoke(geofence);
        }
        catch (Throwable ex)
        {
        }

        // Null if init has not run or the reflective call fails.
        return null;
    }

    public static boolean init()
    {
        try {
            _Geofence = Class.forName("com.google.android.gms.location.Geofence");
            requestIdMethod = _Geofence.getMethod("getRequestId");
            // The builder's class and methods are looked up in the same init, after the Geofence
            // ones.
            Builder.init();

            return true;
        }
        catch (Throwable ex)
        {
        }

        return false;
    }

    private Object geofence = null;
    static public Class<?> _Geofence = null;
    static private Method requestIdMethod = null;

    /**
     * Builds a library Geofence reflectively; each setter is applied to the library builder at once.
     */
    public static class Builder
    {
        public Builder()
        {
            try {
                // If init has not succeeded, _Builder is null, builder stays null, and every later
                // setter and build fails silently.
                builder = _Builder.newInstance();
            }
            catch (Throwable ex)
            {
            }
        }

        public void setRequestId(String requestId)
        {
            invoke(setRequestIdMethod, requestId);
        }

        public void setCircularRegion(double latitude, double longitude, float radius)
        {
            // The primitives are boxed into the varargs array, and Method.invoke unboxes them to
            // the double, double, float signature found in init.
            invoke(setCircularRegionMethod, latitude, longitude, radius);
        }

        public void setExpirationDuration(long duration)
        {
            invoke(setExpirationDurationMethod, duration);
        }

        public void setTransitionTypes(int transitionTypes)
        {
            invoke(setTransitionTypesMethod, transitionTypes);
        }

        /**
         * Wraps the library geofence; the wrapped object is null if the library is missing or a
         * required value was not set.
         */
        public Geofence build()
        {
            Object geofence = null;
            try {
                // Any exception from the library build is swallowed, and a wrapper around null is
                // still returned.
                geofence = buildMethod.invoke(builder);
            }
            catch (Throwable ex)
            {
            }
            return new Geofence(geofence);
        }

        private void invoke(Method method, Object... args)
        {
            try {
                // The setter's return value is ignored, because the same builder object is kept
                // and reused for every call.
                method.invoke(builder, args);
            }
            catch (Throwable ex)
            {
            }
        }

        static boolean init()
        {
            try {
                // Package-private and run from Geofence.init rather than on its own.
                _Builder = Class.forName("com.google.android.gms.location.Geofence$Builder");
                setRequestIdMethod = _Builder.getMethod("setRequestId", String.class);
                setCircularRegionMethod = _Builder.getMethod("setCircularRegion", double.class, double.class, float.class);
                setExpirationDurationMethod = _Builder.getMethod("setExpirationDuration", long.class);
                setTransitionTypesMethod = _Builder.getMethod("setTransitionTypes", int.class);
                buildMethod = _Builder.getMethod("build");

                return true;
            }
            catch (Throwable ex)
            {
            }

            return false;
        }

        /**
         * One library builder per Builder instance, and all of its setters change it.
         */
        private Object builder = null;
        static private Class<?> _Builder = null;
        static private Method setRequestIdMethod = null;
        static private Method setCircularRegionMethod = null;
        static private Method setExpirationDurationMethod = null;
        static private Method setTransitionTypesMethod = null;
        static private Method buildMethod = null;
    }
}
