package com.briroto.android.hal.gms.gms6.common;

import android.os.Bundle;


import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Lets a version-neutral callbacks object stand in for the library's ConnectionCallbacks
 * interface, which is known only at runtime.
 */
public class GooglePlayServicesClient$ConnectionCallbacksProxy implements InvocationHandler
{
    static public Object create(GooglePlayServicesClient.ConnectionCallbacks callbacks)
    {
        // Requires GooglePlayServicesClient.init to have succeeded; otherwise _ConnectionCallbacks
        // is null and this throws.
        return Proxy.newProxyInstance(GooglePlayServicesClient._ConnectionCallbacks.getClassLoader(), new Class[] { GooglePlayServicesClient._ConnectionCallbacks }, new GooglePlayServicesClient$ConnectionCallbacksProxy(callbacks));
    }

    private GooglePlayServicesClient$ConnectionCallbacksProxy(GooglePlayServicesClient.ConnectionCallbacks callbacks)
    {
        this.callbacks = callbacks;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        // Exceptions from the callbacks are swallowed and null is returned, so they never reach
        // the library.
        try {
            if (method.equals(GooglePlayServicesClient.onConnectedMethod)) {
                callbacks.onConnected((Bundle) args[0]);
            } else if (method.equals(GooglePlayServicesClient.onDisconnectedMethod)) {
                callbacks.onDisconnected();
            } else {
                // Other methods, such as those of Object, are called on the wrapped callbacks.
                return method.invoke(callbacks, args);
            }
        }
        catch (Throwable ex)
        {
        }

        return null;
    }

    private GooglePlayServicesClient.ConnectionCallbacks callbacks;
}
