package com.briroto.android.hal.gms.location;

import java.lang.reflect.Method;

/**
 * Builds a library Geofence reflectively; each setter is applied to the library builder at once.
 */
public class Geofence$Builder
{
    public Geofence$Builder()
    {
        try {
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
            method.invoke(builder, args);
        }
        catch (Throwable ex)
        {
        }
    }

    static boolean init()
    {
        try {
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

    private Object builder = null;
    static private Class<?> _Builder = null;
    static private Method setRequestIdMethod = null;
    static private Method setCircularRegionMethod = null;
    static private Method setExpirationDurationMethod = null;
    static private Method setTransitionTypesMethod = null;
    static private Method buildMethod = null;
}
