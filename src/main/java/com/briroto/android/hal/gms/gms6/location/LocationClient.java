/*
 * Wraps the Play services location client through reflection, covering location updates, the last
 * known location, and adding and removing geofences. init() resolves the library's client class,
 * its listener interfaces and their callback methods into static fields, which the instance
 * methods, the support checks, GeofencingEvent and the three InvocationHandler classes all read.
 * Callbacks run the other way: the caller's listeners are wrapped in dynamic proxies that
 * implement the library's listener interfaces and route each reported call back to the wrapped
 * listener. Every reflective call catches all throwables and falls back to doing nothing or
 * returning a default, so init() must succeed before any instance is built.
 */
package com.briroto.android.hal.gms.gms6.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.briroto.android.hal.gms.gms6.common.GooglePlayServicesClient;
import com.briroto.android.hal.gms.location.Geofence;
import com.briroto.android.hal.gms.location.LocationListener;
import com.briroto.android.hal.gms.location.LocationRequest;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;

////////////////////////////////////////////////////////////////////////////////
// com.google.android.gms.location.LocationClient
////////////////////////////////////////////////////////////////////////////////
public class LocationClient extends com.briroto.android.hal.gms.location.LocationClient
{
    //
    //  LocationClient Implementation
    //
    
    @Override
    public void connect()
    {
        // As with every forwarder here, a null client or a missing cached method ends in a caught
        // exception and the call silently does nothing.
        try {
            connectMethod.invoke(client);
        } catch (Throwable e) {
        }
    }

    @Override
    public void disconnect()
    {
        try {
            disconnectMethod.invoke(client);
        } catch (Throwable e) {
        }
    }

    @Override
    public void requestLocationUpdates(LocationRequest request, LocationListener listener)
    {
        try {
            // request.getRequest() supplies the library object behind the wrapper, and the
            // listener is wrapped in a fresh proxy that implements the library's LocationListener.
            requestLocationUpdatesMethod.invoke(client, request.getRequest(), LocationListenerHandler.create(listener));
        } catch (Throwable e) {
        }
    }
    
    @Override
    public void removeLocationUpdates(LocationListener listener)
    {
        try {
            // A new proxy is built here instead of reusing the one from requestLocationUpdates;
            // its equals and hashCode are answered from the wrapped listener, so it compares equal
            // to an earlier proxy built for the same listener.
            removeLocationUpdatesMethod.invoke(client, LocationListenerHandler.create(listener));
        } catch (Throwable e) {
        }
    }

    @Override
    public Location getLastLocation()
    {
        Location result = null;
    	try {
    		// The result stays null when the call fails or the library returns no location.
    		result = (Location)getLastLocationMethod.invoke(client);
    	} catch (Throwable e) {
    	}
        return result;
    }
    
    @Override
    public void addGeofences(List<Geofence> geofences, PendingIntent pendingIntent, LocationClient.OnAddGeofencesResultListener listener)
    {
        try {
            // Each wrapper is replaced by its self() result before the list is passed on; a Vector
            // satisfies the List parameter looked up in init(). A null list throws here and
            // nothing is added.
            Vector<Object> vector = new Vector<Object>(geofences.size());
            for (Geofence geofence : geofences) {
                vector.addElement(geofence.self());
            }
            Object objectListener = OnAddGeofencesResultListenerProxy.create(listener); 
            addGeofencesMethod.invoke(client, vector, pendingIntent, objectListener);
        } catch (Throwable e) {
        }
    }

    @Override
    public void removeGeofences(List<String> requestIds, LocationClient.OnRemoveGeofencesResultListener listener)
    {
        try {
            Object objectListener = OnRemoveGeofencesResultListenerProxy.create(listener); 
            // The ids are passed through unchanged as the List argument.
            removeGeofencesByIdsMethod.invoke(client, requestIds, objectListener);
        } catch (Throwable e) {
        }
    }

    @Override
    public void removeGeofences(PendingIntent pendingIntent, LocationClient.OnRemoveGeofencesResultListener listener)
    {
        try {
            Object objectListener = OnRemoveGeofencesResultListenerProxy.create(listener); 
            removeGeofencesByIntentMethod.invoke(client, pendingIntent, objectListener);
        } catch (Throwable e) {
        }
    }

    //
    //  Public Methods
    //
    
    public static boolean isGeofencingSupported(Context context)
    {
    	// addGeofencesMethod is looked up after requestLocationUpdatesMethod in init(), so
    	// whenever this is true isLocationSupported is true as well.
    	return ((null != locationClientClass) && (null != addGeofencesMethod));
    }

    public static boolean isLocationSupported(Context context)
    {
    	return ((null != locationClientClass) && (null != requestLocationUpdatesMethod));
    }

    public static boolean isSupported(Context context)
    {
        // The client class is found only after the listener interfaces and their callback methods
        // have all resolved, since they come earlier in the same try block of init().
        return (null != locationClientClass);
    }
    
    public static boolean init()
    {
        try {
			locationListenerClass = Class.forName("com.google.android.gms.location.LocationListener");
            onLocationChangedMethod = locationListenerClass.getMethod("onLocationChanged", new Class[] { Location.class });
            // hashCode and equals are taken from Object because a dynamic proxy hands those calls
            // to its handler with Object's Method objects, which the handlers compare against
            // these.
            hashCodeMethod = Object.class.getMethod("hashCode");
            equalsMethod = Object.class.getMethod("equals", Object.class);

            addGeofencesListenerClass = Class.forName("com.google.android.gms.location.LocationClient$OnAddGeofencesResultListener");
            onAddGeofencesResultMethod = addGeofencesListenerClass.getMethod("onAddGeofencesResult", int.class, String[].class);
            
            removeGeofencesListenerClass = Class.forName("com.google.android.gms.location.LocationClient$OnRemoveGeofencesResultListener");
            onRemoveGeofencesByIntentResultMethod = removeGeofencesListenerClass.getMethod("onRemoveGeofencesByPendingIntentResult", int.class, PendingIntent.class);
            onRemoveGeofencesByIdsResultMethod = removeGeofencesListenerClass.getMethod("onRemoveGeofencesByRequestIdsResult", int.class, String[].class);
            
            // If any listener lookup above threw, this line is never reached, the class stays null
            // and every support check reports false.
            locationClientClass = Class.forName("com.google.android.gms.location.LocationClient");
            clientConstructor = locationClientClass.getConstructor(Context.class, GooglePlayServicesClient._ConnectionCallbacks, GooglePlayServicesClient._OnConnectionFailedListener);
            connectMethod = locationClientClass.getMethod("connect", new Class[] {} );
            disconnectMethod = locationClientClass.getMethod("disconnect", new Class[] {} );
            requestLocationUpdatesMethod = locationClientClass.getMethod("requestLocationUpdates", LocationRequest._LocationRequest, locationListenerClass);
            removeLocationUpdatesMethod = locationClientClass.getMethod("removeLocationUpdates", locationListenerClass);
            getLastLocationMethod = locationClientClass.getMethod("getLastLocation", new Class[] {});
            addGeofencesMethod = locationClientClass.getMethod("addGeofences", List.class, PendingIntent.class, addGeofencesListenerClass);
            removeGeofencesByIdsMethod = locationClientClass.getMethod("removeGeofences", List.class, removeGeofencesListenerClass);
            removeGeofencesByIntentMethod = locationClientClass.getMethod("removeGeofences", PendingIntent.class, removeGeofencesListenerClass);
            // Used by GeofencingEvent, which invokes them with a null receiver.
            hasErrorMethod = locationClientClass.getMethod("hasError", Intent.class);
            getGeofenceTransitionMethod = locationClientClass.getMethod("getGeofenceTransition", Intent.class);
            getTriggeringGeofencesMethod = locationClientClass.getMethod("getTriggeringGeofences", Intent.class);
		} catch (Throwable e) {
		}

        // Success means only that the client class was found; any lookup after it may have failed,
        // which is why the support checks test specific methods.
        return (null != locationClientClass);
    }
    
    //
    //  Constructor
    //
    
    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks listener, GooglePlayServicesClient.OnConnectionFailedListener failedListener)
    {
        try {
            client = clientConstructor.newInstance(context, GooglePlayServicesClient.ConnectionCallbacksProxy.create(listener), GooglePlayServicesClient.OnConnectionFailedListenerProxy.create(failedListener));
        } catch (Throwable e) {
        }
    }
    
    //
    //  Private Data
    //

    private static Class<?> locationClientClass = null;
    private static Constructor<?> clientConstructor = null;
    private static Method connectMethod = null;
    private static Method disconnectMethod = null;
    private static Method requestLocationUpdatesMethod = null;
    private static Method removeLocationUpdatesMethod = null;
    private static Method getLastLocationMethod = null;
    private static Method addGeofencesMethod = null;
    private static Method removeGeofencesByIdsMethod = null;
    private static Method removeGeofencesByIntentMethod = null;
    
    /**
     * Package-visible so GeofencingEvent can reach them; they stay null when init() failed before
     * them.
     */
    static Method hasErrorMethod = null;
    static Method getGeofenceTransitionMethod = null;
    static Method getTriggeringGeofencesMethod = null;
    
    /**
     * Shared with the proxy handlers, which compare each incoming Method against these to decide
     * where to route a call.
     */
    static Class<?> locationListenerClass = null;
    static Method onLocationChangedMethod = null;
    static Method hashCodeMethod = null;
    static Method equalsMethod = null;
    
    static Class<?> addGeofencesListenerClass = null;
    static Method onAddGeofencesResultMethod = null;
    
    static Class<?> removeGeofencesListenerClass = null;
    static Method onRemoveGeofencesByIntentResultMethod = null;
    static Method onRemoveGeofencesByIdsResultMethod = null;
    
    private Object client = null;

    /**
     * Reads geofence results out of an Intent through the library's static helpers; each getter
     * returns a fallback value when the reflective call fails.
     */
    public static class GeofencingEvent implements com.briroto.android.hal.gms.location.LocationClient.GeofencingEvent
    {
        public GeofencingEvent(Intent intent)
        {
            super();
            this.intent = intent;
        }

        @Override
        public boolean hasError()
        {
            // Starts true so that a failed lookup or call is reported as an error rather than as
            // success.
            boolean result = true;
            try {
                result = (Boolean)LocationClient.hasErrorMethod.invoke(null, new Object[] { intent });
            } catch (Throwable e) {
            }
            return result;
        }

        @Override
        public int getGeofenceTransition()
        {
            // 0 is returned when the reflective call fails.
            int result = 0;
            try {
                result = (Integer) LocationClient.getGeofenceTransitionMethod.invoke(null, new Object[] { intent });
            } catch (Throwable e) {
            }
            return result;
        }

        @Override
        public List<Geofence> getTriggeringGeofences()
        {
            Vector<Geofence> result = null;
            try {
                // A null list from the library throws at size() and is handled like any other
                // failure, giving null rather than an empty list.
                List list = (List)LocationClient.getTriggeringGeofencesMethod.invoke(null, new Object[] { intent });
                result = new Vector<Geofence>(list.size());
                for (Object obj : list) {
                    result.addElement(new Geofence(obj));
                }
            } catch (Throwable e) {
                result = null;
            }
            return result;
        }

        private Intent intent;
    }

	//
	//	LocationListenerHandler
	//
	public static class LocationListenerHandler implements InvocationHandler
	{
	    public static Object create(LocationListener listener)
	    {
	        // The proxy is defined in the library interface's own class loader and implements only
	        // that interface.
	        return Proxy.newProxyInstance(LocationClient.locationListenerClass.getClassLoader(), new Class[] { LocationClient.locationListenerClass }, new LocationListenerHandler(listener));
	    }
	
	    private LocationListenerHandler(LocationListener listener)
	    {
	        super();
	        this.listener = listener;
	    }
	
	    @Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
	    {
	        try {
	            // onLocationChanged carries the new Location as its single argument, which is
	            // passed to the wrapped listener.
	            if (method.equals(LocationClient.onLocationChangedMethod)) {
	                listener.onLocationChanged((Location)args[0]);
	            } else if (method.equals(LocationClient.hashCodeMethod)) {
	            	return listener.hashCode();
	            } else if (method.equals(LocationClient.equalsMethod)) {
                    try {
                        // Equal only when the other object is also a proxy backed by this handler
                        // type: a null or non-proxy argument makes getInvocationHandler throw, and
                        // another handler type fails the cast, both giving false.
                        LocationListenerHandler other = (LocationListenerHandler)Proxy.getInvocationHandler(args[0]);
                        return listener.equals(other.listener);
                    } catch (Exception e) {
                        return false;
                    }
	            } else {
	                return method.invoke(LocationClient.locationListenerClass, args);
	            }
	        } catch (Throwable e) {
	        }
	        // Also reached after onLocationChanged, whose void result the proxy ignores.
	        return null;
	    }
	
	    private LocationListener listener;
	}

    //
    //  OnAddGeofencesResultListenerProxy
    //
    public static class OnAddGeofencesResultListenerProxy implements InvocationHandler
    {
        public static Object create(LocationClient.OnAddGeofencesResultListener listener)
        {
            return Proxy.newProxyInstance(LocationClient.addGeofencesListenerClass.getClassLoader(), new Class[] { LocationClient.addGeofencesListenerClass }, new OnAddGeofencesResultListenerProxy(listener));
        }

        private OnAddGeofencesResultListenerProxy(LocationClient.OnAddGeofencesResultListener listener)
        {
        	super();
            m_listener = listener;
        }

       @Override
	   public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {
            try {
               if (method.equals(LocationClient.onAddGeofencesResultMethod)) {
                	// Only the status value 1 is changed; any other value, for example 0, is
                	// passed on as reported.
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

    //
    //  OnRemoveGeofencesResultListenerProxy
    //
    public static class OnRemoveGeofencesResultListenerProxy implements InvocationHandler
    {
        public static Object create(LocationClient.OnRemoveGeofencesResultListener listener)
        {
            return Proxy.newProxyInstance(LocationClient.removeGeofencesListenerClass.getClassLoader(), new Class[] { LocationClient.removeGeofencesListenerClass }, new OnRemoveGeofencesResultListenerProxy(listener));
        }

        private OnRemoveGeofencesResultListenerProxy(LocationClient.OnRemoveGeofencesResultListener listener)
        {
            super();
            m_listener = listener;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {
            try {
                if (method.equals(LocationClient.onRemoveGeofencesByIntentResultMethod)) {
                    // The Integer status is unboxed for the listener, and the PendingIntent is
                    // handed back as the library reported it.
                    m_listener.onRemoveGeofencesByPendingIntentResult((Integer)args[0], (PendingIntent)args[1]);
                } else if (method.equals(LocationClient.onRemoveGeofencesByIdsResultMethod)) {
                    // Only the status is forwarded; the request id array in args[1] is not passed
                    // on.
                    m_listener.onRemoveGeofencesByRequestIdsResult((Integer)args[0]);
                } else {
                    return method.invoke(LocationClient.locationListenerClass, args);
                }
            } catch (Throwable e) {
            }
            // null serves as the return for both void callbacks and for any failure.
            return null;
        }

        private LocationClient.OnRemoveGeofencesResultListener m_listener;
    }
}
