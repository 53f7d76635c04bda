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
            Geofence$Builder.init();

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
}
