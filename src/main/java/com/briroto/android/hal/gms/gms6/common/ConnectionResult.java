/*
 * Wraps a raw connection result object from the client library and reads its error code by
 * reflection through a method cached by init.
 */
package com.briroto.android.hal.gms.gms6.common;

import java.lang.reflect.Method;

public class ConnectionResult extends com.briroto.android.hal.gms.common.ConnectionResult
{
    static public boolean isSupported()
    {
        return (_ConnectionResult != null);
    }

    @Override
    public int getErrorCode()
    {
        try {
            return (Integer) errorCodeMethod.invoke(resultObject);
        }
        catch (Throwable ex)
        {
        }

        // Returned when the reflective call fails, including before init while the cached method
        // is still null.
        return 8;
    }

    public ConnectionResult(Object resultObject)
    {
        this.resultObject = resultObject;
    }

    private Object resultObject = null;
    static public Class<?> _ConnectionResult = null;
    static private Method errorCodeMethod = null;

    /**
     * _ConnectionResult is set before the method lookup, so a failed lookup can still leave
     * isSupported returning true.
     */
    static public boolean init()
    {
        try {
            _ConnectionResult = Class.forName("com.google.android.gms.common.ConnectionResult");
            errorCodeMethod = _ConnectionResult.getMethod("getErrorCode");

            return true;
        }
        catch (Throwable ex)
        {
        }

        return false;
    }
}
