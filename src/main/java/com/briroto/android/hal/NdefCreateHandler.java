/*
 * Acts as the InvocationHandler behind a dynamic proxy. When the createNdefMessage method is
 * called, the handler passes the call's first argument to the callback and returns the callback's
 * result. Any other method is invoked reflectively on the callback. Exceptions are logged through
 * Debug.ex, and null is returned in that case.
 */
package com.briroto.android.hal;

import com.briroto.android.lib.Debug;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

class NdefCreateHandler
        implements InvocationHandler
{
    public NdefCreateHandler(Reflection$_CreateNdefMessageCallback callback)
    {
        _callback = callback;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args)
            throws Throwable
    {
        try
        {
            // The method is matched against a Method object held by Reflection$_NfcAdapter.
            if (method.equals(Reflection$_NfcAdapter.createNdefMessageMethod))
            {
                return _callback.createNdefMessage(args[0]);
            }

            return method.invoke(_callback, args);
        }
        catch (Throwable t)
        {
            Debug.ex(t, false);
        }
        return null;
    }

    private Reflection$_CreateNdefMessageCallback _callback;
}
