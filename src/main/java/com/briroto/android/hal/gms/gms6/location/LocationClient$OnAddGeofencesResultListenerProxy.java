package com.briroto.android.hal.gms.gms6.location;


import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

    //
    //  OnAddGeofencesResultListenerProxy
    //
    public class LocationClient$OnAddGeofencesResultListenerProxy implements InvocationHandler
    {
        /**
         * Each call builds a proxy of the Play Services add-geofences result interface that
         * forwards to the given listener.
         */
        public static Object create(LocationClient.OnAddGeofencesResultListener listener)
        {
            return Proxy.newProxyInstance(LocationClient.addGeofencesListenerClass.getClassLoader(), new Class[] { LocationClient.addGeofencesListenerClass }, new LocationClient$OnAddGeofencesResultListenerProxy(listener));
        }

        private LocationClient$OnAddGeofencesResultListenerProxy(LocationClient.OnAddGeofencesResultListener listener)
        {
        	super();
            m_listener = listener;
        }

       @Override
	   public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {
            try {
               if (method.equals(LocationClient.onAddGeofencesResultMethod)) {
                	// args[0] is the status code. The request id array in args[1] is not passed
                	// on.
                	int result = ((Integer)args[0]).intValue();
                	// Status code 1 is reported as 13
                	if (1 == result) {
                		result = 13;
                	}
                    m_listener.onAddGeofencesResult(result);
                } else {
                    return method.invoke(LocationClient.locationListenerClass, args);
                }
            } catch (Throwable e) {
            }
            return null;
        }

        private LocationClient.OnAddGeofencesResultListener m_listener;
    }
