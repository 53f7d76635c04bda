package com.briroto.android.hal.gms.gms6.location;

import android.app.PendingIntent;


import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

    //
    //  OnRemoveGeofencesResultListenerProxy
    //
    public class LocationClient$OnRemoveGeofencesResultListenerProxy implements InvocationHandler
    {
        /**
         * Each call builds a proxy of the Play Services remove-geofences result interface that
         * forwards to the given listener.
         */
        public static Object create(LocationClient.OnRemoveGeofencesResultListener listener)
        {
            return Proxy.newProxyInstance(LocationClient.removeGeofencesListenerClass.getClassLoader(), new Class[] { LocationClient.removeGeofencesListenerClass }, new LocationClient$OnRemoveGeofencesResultListenerProxy(listener));
        }

        private LocationClient$OnRemoveGeofencesResultListenerProxy(LocationClient.OnRemoveGeofencesResultListener listener)
        {
            super();
            m_listener = listener;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {
            try {
                if (method.equals(LocationClient.onRemoveGeofencesByIntentResultMethod)) {
                    // The status is unboxed from args[0] and the PendingIntent is passed through
                    // unchanged.
                    m_listener.onRemoveGeofencesByPendingIntentResult((Integer)args[0], (PendingIntent)args[1]);
                } else if (method.equals(LocationClient.onRemoveGeofencesByIdsResultMethod)) {
                    // Only the status reaches the listener. The request id array in args[1] is
                    // dropped.
                    m_listener.onRemoveGeofencesByRequestIdsResult((Integer)args[0]);
                } else {
                    return method.invoke(LocationClient.locationListenerClass, args);
                }
            } catch (Throwable e) {
            }
            return null;
        }

        private LocationClient.OnRemoveGeofencesResultListener m_listener;
    }
