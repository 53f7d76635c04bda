/*
 * Wraps a Google Play services ConnectionResult object obtained elsewhere and reads its error code
 * through reflection, with no compile-time dependency on that library. init must run first to
 * resolve the class and its getErrorCode method; until then, or when the library is absent,
 * getErrorCode returns 8.
 */
package com.briroto.android.hal.gms.gms7.common;

import java.lang.reflect.Method;

public class ConnectionResult extends com.briroto.android.hal.gms.common.ConnectionResult
{
    private Object wrapped = null;

    public ConnectionResult(Object result) {
        wrapped = result;
    }

    public static boolean isSupported() {
        return (_ConnectionResult != null);
    }

    @Override
    public int getErrorCode() {
        // 8 is the fallback whenever the reflective call throws, for example with a null wrapped
        // object or a null errorCodeMethod.
        int result = 8;

        try {
            result = (Integer) errorCodeMethod.invoke(wrapped, (Object[]) null);
        } catch (Throwable ignore) {
        }

        return result;
    }

    public static boolean init() {
        boolean result = false;

        try {
            _ConnectionResult = Class.forName("com.google.android.gms.common.ConnectionResult");

            // If this lookup throws, _ConnectionResult is already set, so isSupported reports true
            // while errorCodeMethod stays null.
            errorCodeMethod = _ConnectionResult.getMethod("getErrorCode", (Class[]) null);

            result = true;
        } catch (Throwable ignore) {
        }

        return result;
    }

    public static Class<?> _ConnectionResult;


    private static Method errorCodeMethod = null;
}
