/*
 * init loads the library LocationRequest class and its create, setPriority and setInterval
 * methods. create() calls the library factory and wraps the result, the setters apply values to
 * it, and getRequest hands the set-up object to a location client. Every reflective failure is
 * swallowed.
 */
package com.briroto.android.hal.gms.location;

import java.lang.reflect.Method;

/**
 * Wraps a library LocationRequest held as an untyped object and sets it up reflectively.
 */
public class LocationRequest
{
    public static LocationRequest create()
    {
        Object request = null;
        try {
            // The static factory is called with a null receiver; on failure the wrapper holds
            // null, and the setters then do nothing.
            request = createMethod.invoke(null);
        }
        catch (Throwable ex)
        {
        }
        return new LocationRequest(request);
    }

    /**
     * The wrapped library object, as handed to the location client.
     */
    public Object getRequest()
    {
        return request;
    }

    public void setPriority(int priority)
    {
        try {
            // The int is boxed for invoke and unboxed to the int parameter found in init.
            setPriorityMethod.invoke(request, priority);
        }
        catch (Throwable ex)
        {
        }
    }

    public void setInterval(long millis)
    {
        try {
            // The interval is in milliseconds, as the parameter name says.
            setIntervalMethod.invoke(request, millis);
        }
        catch (Throwable ex)
        {
        }
    }

    /**
     * Private, so create() is the only way to get an instance.
     */
    private LocationRequest(Object request)
    {
        this.request = request;
    }

    public static boolean init()
    {
        try {
            _LocationRequest = Class.forName("com.google.android.gms.location.LocationRequest");
            // Each lookup throws if the library or method is missing, and init then returns false.
            createMethod = _LocationRequest.getMethod("create");
            setPriorityMethod = _LocationRequest.getMethod("setPriority", int.class);
            setIntervalMethod = _LocationRequest.getMethod("setInterval", long.class);

            return true;
        }
        catch (Throwable ex)
        {
        }

        return false;
    }

    private Object request = null;
    static public Class<?> _LocationRequest = null;
    static private Method createMethod = null;
    static private Method setPriorityMethod = null;
    static private Method setIntervalMethod = null;
}
