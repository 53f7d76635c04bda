/*
 * Drives a Google Play services GoogleApiClient entirely through reflection. init resolves the
 * classes, methods and builder constructor once and stores them in static fields that the instance
 * methods, the nested Builder and this package's proxy classes read. create chains a Builder that
 * wraps the library's builder, adds an API object, wraps the caller's connection listeners in
 * dynamic proxies and wraps the built client. Each reflective call swallows its Throwable, so a
 * missing library or an init that has not run gives no-ops, null or fallback values instead of
 * exceptions. init also reads GooglePlayServicesClient's interface classes, so those must be
 * resolved first.
 */
package com.briroto.android.hal.gms.gms7.common;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class GoogleApiClient {

    /**
     * Library client object returned by the builder's build call; connect and disconnect invoke on
     * it.
     */
    private Object self;

    protected GoogleApiClient(Object wrapped) {
        self = wrapped;
    }

    public Object getSelf() {
        return self;
    }

    public void connect() {

        try {
            connectMethod.invoke(self, (Object[]) null);
        } catch (Throwable ignore) {
        }
    }

    public void disconnect() {

        try {

            disconnectMethod.invoke(self, (Object[]) null);
        } catch (Throwable ignore) {
        }
    }


    /**
     * Blocks in PendingResult.await until the result arrives, then reads getStatusCode from the
     * returned status; 13 comes back when either call throws, for example before init or with a
     * null pendingResult.
     */
    public static int awaitPendingResultStatus(Object pendingResult) {

        int result = 13;

        try {
            Object status = awaitMethod.invoke(pendingResult, (Object[]) null);

            result = (Integer) getStatusCodeMethod.invoke(status, (Object[]) null);

        } catch (Throwable ignore) {
        }

        return result;
    }

    /**
     * The listener later receives the integer status code through StatusCallbackProxy; if proxy
     * creation or registration throws, the error is dropped and the listener is never called.
     */
    public static void setCallbackPendingResultStatus(Object pendingResult, final OnStatusCallbackListener statusCallbackListener){

        try {

            Object proxy = StatusCallbackProxy.create(statusCallbackListener);

            setResultCallbackMethod.invoke(pendingResult, proxy);

        } catch (Throwable ignore) {

        }

    }

    /**
     * True once the client class was found, even if a later lookup in init threw.
     */
    public static boolean isSupported() {
        return (_GoogleApiClient != null);
    }

    public static void init() {

        // Once the first lookup succeeds, later calls skip the whole block, even if a later lookup
        // in it failed.
        if (_GoogleApiClient == null) {
            try {
                _GoogleApiClient = Class.forName("com.google.android.gms.common.api.GoogleApiClient");

                connectMethod = _GoogleApiClient.getMethod("connect", (Class[]) null);

                disconnectMethod = _GoogleApiClient.getMethod("disconnect", (Class[]) null);

                pendingResultClass = Class.forName("com.google.android.gms.common.api.PendingResult");

                resultCallbackClass = Class.forName("com.google.android.gms.common.api.ResultCallback");

                statusClass = Class.forName("com.google.android.gms.common.api.Status");


                awaitMethod = pendingResultClass.getMethod("await", (Class[]) null);

                setResultCallbackMethod = pendingResultClass.getMethod("setResultCallback",resultCallbackClass);

                getStatusCodeMethod = statusClass.getMethod("getStatusCode");

                isSuccessMethod = statusClass.getMethod("isSuccess");

                resultCallbackClass.getMethods();

                // onResult takes the library's Result type, so that class must be loaded to match
                // the parameter.
                Class resultClass = Class.forName("com.google.android.gms.common.api.Result");

                onResultMethod = resultCallbackClass.getMethod("onResult",resultClass );

                // Object's hashCode and equals are kept so StatusCallbackProxy can recognise those
                // calls arriving on its proxy.
                hashCodeMethod = Object.class.getMethod("hashCode", (Class[]) null);

                equalsMethod = Object.class.getMethod("equals", Object.class);


                // Builder lookups come last; a throw anywhere above leaves them null, and every
                // Builder method then fails inside its own try and does nothing.
                Builder._class = Class.forName("com.google.android.gms.common.api.GoogleApiClient$Builder");

                Builder.builderConstructor = Builder._class.getConstructor(Context.class);

                Builder._Api = Class.forName("com.google.android.gms.common.api.Api");

                Builder.addApiMethod = Builder._class.getMethod("addApi", Builder._Api);

                // These parameter types come from GooglePlayServicesClient.init; while they are
                // still null, these lookups throw.
                Builder.addConnectionCallbacksMethod = Builder._class.getMethod("addConnectionCallbacks", GooglePlayServicesClient._ConnectionCallbacks);

                Builder.addOnConnectionFailedListenerMethod = Builder._class.getMethod("addOnConnectionFailedListener", GooglePlayServicesClient._OnConnectionFailedListener);

                Builder.buildMethod = Builder._class.getMethod("build", (Class[]) null);


            } catch (Throwable ignore) {
            }
        }
    }

    private static Method connectMethod = null;
    private static Method disconnectMethod = null;
    private static Method awaitMethod;
    private static Method setResultCallbackMethod;
    private static Method getStatusCodeMethod;
    private static Method isSuccessMethod;
    static Method onResultMethod = null;
    static Method equalsMethod = null;
    static Method hashCodeMethod = null;


    public static Class<?> _GoogleApiClient;
    private static Class<?> pendingResultClass;
    static Class<?> resultCallbackClass;
    private static Class<?> statusClass;

    /**
     * Each Builder method swallows its own failure, so a failed step is skipped and the chain
     * continues; a client may be built without an API or listener, and null comes back when the
     * library builder was never made or build throws.
     */
    public static GoogleApiClient create(
    		Context context, 
    		Object api, 
    		GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks, 
    		GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener) 
    {
        try {
            return new Builder(context)
                    .addApi(api)
                    .addConnectionCallbacks(connectionCallbacks)
                    .addOnConnectionFailedListener(connectionFailedListener)
                    .build();
        } catch (Throwable ignore) {
            return null;
        }
    }

    /**
     * Holds a library GoogleApiClient.Builder in self; each add method forwards one argument to it
     * and returns this for chaining.
     */
    public static class Builder {
        public Builder(Context context) {
            try {
                // On failure self stays null, so every later call on this builder throws inside
                // its try and is ignored.
                self = builderConstructor.newInstance(context);
            } catch (Throwable ignore) {
            }
        }
    
        public GoogleApiClient build() {
            GoogleApiClient result = null;

            try {
                // Null is returned only when the invoke throws; otherwise whatever the library's
                // build returns is wrapped.
                result = new GoogleApiClient(buildMethod.invoke(self, (Object[]) null));
            } catch (Throwable ignore) {
            }

            return result;
        }

        public Builder addApi(Object api) {
            try {
                addApiMethod.invoke(self, api);
            } catch (Throwable ignore) {
            }

            return this;
        }

        public Builder addConnectionCallbacks(GooglePlayServicesClient.ConnectionCallbacks callbacks) {
            try {
                // The library expects its own callback interface, so a dynamic proxy implementing
                // it forwards calls to the caller's listener.
                Object proxy = GooglePlayServicesClient.ConnectionCallbacksProxy.create(callbacks);

                addConnectionCallbacksMethod.invoke(self, proxy);
            } catch (Throwable ignore) {
            }

            return this;
        }

        public Builder addOnConnectionFailedListener(GooglePlayServicesClient.OnConnectionFailedListener listener) {
            try {
                Object proxy = GooglePlayServicesClient.OnConnectionFailedListenerProxy.create(listener);

                addOnConnectionFailedListenerMethod.invoke(self, proxy);
            } catch (Throwable ignore) {
            }

            return this;
        }

        /**
         * Set by GoogleApiClient.init, like the constructor and methods below.
         */
        public static Class<?> _class;
        public static Class<?> _Api;

        private Object self;

        static Constructor<?> builderConstructor = null;
        static Method addApiMethod = null;
        static Method addConnectionCallbacksMethod = null;
        static Method addOnConnectionFailedListenerMethod = null;
        static Method buildMethod = null;
    }

    /**
     * Receives the integer status code from a completed pending result.
     */
    public interface OnStatusCallbackListener {
        void onResult(int code);
    }
}
