/*
 * Acts as the InvocationHandler behind a dynamic proxy. When onNdefPushComplete is called, the
 * handler passes the call's first argument to the callback and returns null. Any other method is
 * invoked reflectively on the callback and its result is returned. Exceptions are logged through
 * Debug.ex, and null is returned in that case.
 */
package com.briroto.android.hal;

import com.briroto.android.lib.Debug;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

class NdefPushHandler
        implements InvocationHandler
{
    public NdefPushHandler(Reflection$_OnNdefPushCompleteCallback callback)
    {
        _callback = callback;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args)
            throws Throwable
    {
        try
        {
            if (method.equals(Reflection$_NfcAdapter.onNdefPushCompleteMethod))
            {
                // The push-complete call returns nothing, so control falls through to return null.
                _callback.onNdefPushComplete(args[0]);
            }
            else
            {
                return method.invoke(_callback, args);
            }
        }
        catch (Throwable t)
        {
            Debug.ex(t, false);
        }
        return null;
    }

    private Reflection$_OnNdefPushCompleteCallback _callback;
}
