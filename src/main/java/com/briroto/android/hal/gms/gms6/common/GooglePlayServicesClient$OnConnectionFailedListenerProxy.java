package com.briroto.android.hal.gms.gms6.common;


import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Lets a version-neutral listener stand in for the library's OnConnectionFailedListener interface.
 */
public class GooglePlayServicesClient$OnConnectionFailedListenerProxy implements InvocationHandler
{
    static public Object create(GooglePlayServicesClient.OnConnectionFailedListener listener)
    {
        // Requires a successful GooglePlayServicesClient.init, since _OnConnectionFailedListener
        // must be set.
        return Proxy.newProxyInstance(GooglePlayServicesClient._OnConnectionFailedListener.getClassLoader(), new Class[] { GooglePlayServicesClient._OnConnectionFailedListener }, new GooglePlayServicesClient$OnConnectionFailedListenerProxy(listener));
    }

    private GooglePlayServicesClient$OnConnectionFailedListenerProxy(GooglePlayServicesClient.OnConnectionFailedListener listener)
    {
        this.listener = listener;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        try {
            if (method.equals(GooglePlayServicesClient.onConnectionFailedMethod)) {
                // The raw library result is wrapped so the listener only deals with the neutral
                // ConnectionResult type.
                listener.onConnectionFailed(new ConnectionResult(args[0]));
            } else {
                return method.invoke(listener, args);
            }
        }
        catch (Throwable ex)
        {
        }

        return null;
    }

    private GooglePlayServicesClient.OnConnectionFailedListener listener;
}
