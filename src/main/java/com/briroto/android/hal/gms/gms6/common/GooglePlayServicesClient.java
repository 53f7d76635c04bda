/*
 * Adapts the app's callback interfaces to the client library's own callback interfaces for the
 * gms6 generation. init resolves the library interfaces and their methods by reflection, then
 * initializes the gms6 location wrappers. The proxy factories depend on that state, taking the
 * class loader and interface from the cached classes. Each proxy compares the invoked method with
 * the cached ones and forwards matches to the wrapped app object, wrapping a raw failure result in
 * the gms6 ConnectionResult.
 */
package com.briroto.android.hal.gms.gms6.common;

import android.os.Bundle;

import com.briroto.android.hal.gms.gms6.location.ActivityRecognitionClient;
import com.briroto.android.hal.gms.gms6.location.LocationClient;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class GooglePlayServicesClient extends com.briroto.android.hal.gms.common.GooglePlayServicesClient
{
    static public Class<?> _ConnectionCallbacks = null;
    static Method onConnectedMethod = null;
    static Method onDisconnectedMethod = null;

    static public Class<?> _OnConnectionFailedListener = null;
    static Method onConnectionFailedMethod = null;

    static public boolean init()
    {
        try {
            // Resolve the ConnectionResult class needed by the listener lookup below
            ConnectionResult.init();

            // Cache ConnectionCallbacks class, and methods
            _ConnectionCallbacks = Class.forName("com.google.android.gms.common.GooglePlayServicesClient$ConnectionCallbacks");
            onConnectedMethod = _ConnectionCallbacks.getMethod("onConnected", Bundle.class);
            onDisconnectedMethod = _ConnectionCallbacks.getMethod("onDisconnected");

            // Cache OnConnectionFailedListener class, and methods
            _OnConnectionFailedListener = Class.forName("com.google.android.gms.common.GooglePlayServicesClient$OnConnectionFailedListener");
            // Uses the class resolved by ConnectionResult.init as the parameter type; if that
            // class is still null this lookup throws and init returns false.
            onConnectionFailedMethod = _OnConnectionFailedListener.getMethod("onConnectionFailed", ConnectionResult._ConnectionResult);

            // Initialize the remainder of the GMS6 classes
            ActivityRecognitionClient.init();
            LocationClient.init();

            return true;
        }
        catch (Throwable ex)
        {
        }

        return false;
    }

    public static class ConnectionCallbacksProxy implements InvocationHandler
    {
        /**
         * Throws a NullPointerException if init has not resolved _ConnectionCallbacks.
         */
        static public Object create(GooglePlayServicesClient.ConnectionCallbacks callbacks)
        {
            return Proxy.newProxyInstance(GooglePlayServicesClient._ConnectionCallbacks.getClassLoader(), new Class[] { GooglePlayServicesClient._ConnectionCallbacks }, new ConnectionCallbacksProxy(callbacks));
        }

        private ConnectionCallbacksProxy(GooglePlayServicesClient.ConnectionCallbacks callbacks)
        {
            this.callbacks = callbacks;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {
            try {
                if (method.equals(GooglePlayServicesClient.onConnectedMethod)) {
                    callbacks.onConnected((Bundle) args[0]);
                } else if (method.equals(GooglePlayServicesClient.onDisconnectedMethod)) {
                    callbacks.onDisconnected();
                } else {
                    // Any other method, such as the Object methods the proxy also routes here, is
                    // forwarded reflectively to the wrapped callbacks.
                    return method.invoke(callbacks, args);
                }
            }
            catch (Throwable ex)
            {
            }

            // Exceptions from the app callbacks are swallowed, so every failure, like each void
            // callback, yields null to the caller.
            return null;
        }

        private GooglePlayServicesClient.ConnectionCallbacks callbacks;
    }

    public static class OnConnectionFailedListenerProxy implements InvocationHandler
    {
        static public Object create(GooglePlayServicesClient.OnConnectionFailedListener listener)
        {
            // Needs init to have resolved _OnConnectionFailedListener, like the callbacks proxy.
            return Proxy.newProxyInstance(GooglePlayServicesClient._OnConnectionFailedListener.getClassLoader(), new Class[] { GooglePlayServicesClient._OnConnectionFailedListener }, new OnConnectionFailedListenerProxy(listener));
        }

        private OnConnectionFailedListenerProxy(GooglePlayServicesClient.OnConnectionFailedListener listener)
        {
            this.listener = listener;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {
            try {
                if (method.equals(GooglePlayServicesClient.onConnectionFailedMethod)) {
                    // The raw library result is wrapped so the app reads its error code through
                    // the gms6 ConnectionResult reflection.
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
}
