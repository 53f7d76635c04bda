package com.briroto.android.hal.gms.gms7.common;

import android.content.Context;


import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Each step calls the reflected builder; a failed step is skipped and the chain continues.
 */
public class GoogleApiClient$Builder {
    public GoogleApiClient$Builder(Context context) {
        try {
            // self stays null if the constructor is missing or throws, making every later call
            // fail silently.
            self = builderConstructor.newInstance(context);
        } catch (Throwable ignore) {
        }
    }
    
    public GoogleApiClient build() {
        GoogleApiClient result = null;

        try {
            // Yields null on failure, never a wrapper around a null object.
            result = new GoogleApiClient(buildMethod.invoke(self, (Object[]) null));
        } catch (Throwable ignore) {
        }

        return result;
    }

    public GoogleApiClient$Builder addApi(Object api) {
        try {
            addApiMethod.invoke(self, api);
        } catch (Throwable ignore) {
        }

        return this;
    }

    public GoogleApiClient$Builder addConnectionCallbacks(GooglePlayServicesClient.ConnectionCallbacks callbacks) {
        try {
            Object proxy = GooglePlayServicesClient$ConnectionCallbacksProxy.create(callbacks);

            addConnectionCallbacksMethod.invoke(self, proxy);
        } catch (Throwable ignore) {
        }

        return this;
    }

    public GoogleApiClient$Builder addOnConnectionFailedListener(GooglePlayServicesClient.OnConnectionFailedListener listener) {
        try {
            Object proxy = GooglePlayServicesClient$OnConnectionFailedListenerProxy.create(listener);

            addOnConnectionFailedListenerMethod.invoke(self, proxy);
        } catch (Throwable ignore) {
        }

        return this;
    }

    public static Class<?> _class;
    public static Class<?> _Api;

    private Object self;

    static Constructor<?> builderConstructor = null;
    static Method addApiMethod = null;
    static Method addConnectionCallbacksMethod = null;
    static Method addOnConnectionFailedListenerMethod = null;
    static Method buildMethod = null;
}
