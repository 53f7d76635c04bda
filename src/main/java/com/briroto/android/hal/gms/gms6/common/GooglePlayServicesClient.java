package com.briroto.android.hal.gms.gms6.common;

import android.os.Bundle;

import com.briroto.android.hal.gms.gms6.location.ActivityRecognitionClient;
import com.briroto.android.hal.gms.gms6.location.LocationClient;

import java.lang.reflect.Method;

public class GooglePlayServicesClient extends com.briroto.android.hal.gms.common.GooglePlayServicesClient
{
    static public Class<?> _ConnectionCallbacks = null;
    static Method onConnectedMethod = null;
    static Method onDisconnectedMethod = null;

    static public Class<?> _OnConnectionFailedListener = null;
    static Method onConnectionFailedMethod = null;

    /**
     * Order matters: ConnectionResult must be resolved first, because the onConnectionFailed
     * lookup needs its class as the parameter type. Any missing class or method makes this return
     * false, so gms6 counts as unavailable.
     */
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
}
