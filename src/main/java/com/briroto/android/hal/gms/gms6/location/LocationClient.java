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
import java.lang.reflect.Method;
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
        // Failures are swallowed, including a null client left by a failed constructor. The call
        // then does nothing.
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
            // A new proxy wraps the listener on every call; see removeLocationUpdates.
            requestLocationUpdatesMethod.invoke(client, request.getRequest(), LocationClient$LocationListenerHandler.create(listener));
        } catch (Throwable e) {
        }
    }
    
    @Override
    public void removeLocationUpdates(LocationListener listener)
    {
        try {
            // This proxy is a new object, not the one registered. Removal relies on the proxy
            // forwarding equals() and hashCode() to the wrapped listener, so the same
            // LocationListener instance must be passed.
            removeLocationUpdatesMethod.invoke(client, LocationClient$LocationListenerHandler.create(listener));
        } catch (Throwable e) {
        }
    }

    @Override
    public Location getLastLocation()
    {
        // Stays null when the lookup or the call fails.
        Location result = null;
    	try {
    		result = (Location)getLastLocationMethod.invoke(client);
    	} catch (Throwable e) {
    	}
        return result;
    }
    
    @Override
    public void addGeofences(List<Geofence> geofences, PendingIntent pendingIntent, LocationClient.OnAddGeofencesResultListener listener)
    {
        try {
            // The Play Services object behind each Geofence is copied into a Vector, which
            // satisfies the List parameter. A null list throws inside the try, so nothing is added
            // and the listener is never called.
            Vector<Object> vector = new Vector<Object>(geofences.size());
            for (Geofence geofence : geofences) {
                vector.addElement(geofence.self());
            }
            Object objectListener = LocationClient$OnAddGeofencesResultListenerProxy.create(listener); 
            addGeofencesMethod.invoke(client, vector, pendingIntent, objectListener);
        } catch (Throwable e) {
        }
    }

    @Override
    public void removeGeofences(List<String> requestIds, LocationClient.OnRemoveGeofencesResultListener listener)
    {
        try {
            Object objectListener = LocationClient$OnRemoveGeofencesResultListenerProxy.create(listener); 
            // The ids list is handed over as is, without copying.
            removeGeofencesByIdsMethod.invoke(client, requestIds, objectListener);
        } catch (Throwable e) {
        }
    }

    @Override
    public void removeGeofences(PendingIntent pendingIntent, LocationClient.OnRemoveGeofencesResultListener listener)
    {
        try {
            Object objectListener = LocationClient$OnRemoveGeofencesResultListenerProxy.create(listener); 
            removeGeofencesByIntentMethod.invoke(client, pendingIntent, objectListener);
        } catch (Throwable e) {
        }
    }

    //
    //  Public Methods
    //
    
    public static boolean isGeofencingSupported(Context context)
    {
    	// Checked separately because init() can find the class and then fail a later lookup,
    	// leaving this handle null. addGeofencesMethod is looked up after
    	// requestLocationUpdatesMethod, so true here implies isLocationSupported() is true.
    	return ((null != locationClientClass) && (null != addGeofencesMethod));
    }

    public static boolean isLocationSupported(Context context)
    {
    	return ((null != locationClientClass) && (null != requestLocationUpdatesMethod));
    }

    public static boolean isSupported(Context context)
    {
        return (null != locationClientClass);
    }
    
    /**
     * Order matters. The listener interfaces are resolved first because the LocationClient lookups
     * below use them as parameter types. If any of these fail, locationClientClass stays null and
     * every support check reports false.
     */
    public static boolean init()
    {
        try {
			locationListenerClass = Class.forName("com.google.android.gms.location.LocationListener");
            onLocationChangedMethod = locationListenerClass.getMethod("onLocationChanged", new Class[] { Location.class });
            hashCodeMethod = Object.class.getMethod("hashCode");
            equalsMethod = Object.class.getMethod("equals", Object.class);

            addGeofencesListenerClass = Class.forName("com.google.android.gms.location.LocationClient$OnAddGeofencesResultListener");
            onAddGeofencesResultMethod = addGeofencesListenerClass.getMethod("onAddGeofencesResult", int.class, String[].class);
            
            removeGeofencesListenerClass = Class.forName("com.google.android.gms.location.LocationClient$OnRemoveGeofencesResultListener");
            onRemoveGeofencesByIntentResultMethod = removeGeofencesListenerClass.getMethod("onRemoveGeofencesByPendingIntentResult", int.class, PendingIntent.class);
            onRemoveGeofencesByIdsResultMethod = removeGeofencesListenerClass.getMethod("onRemoveGeofencesByRequestIdsResult", int.class, String[].class);
            
            // From here on, a failed lookup leaves locationClientClass set but later handles null.
            // The support checks test the handles they need.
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
            // Used by LocationClient$GeofencingEvent, which invokes them with a null receiver.
            hasErrorMethod = locationClientClass.getMethod("hasError", Intent.class);
            getGeofenceTransitionMethod = locationClientClass.getMethod("getGeofenceTransition", Intent.class);
            getTriggeringGeofencesMethod = locationClientClass.getMethod("getTriggeringGeofences", Intent.class);
		} catch (Throwable e) {
		}

        // Reports success once the class is found, even if some method handles are still null.
        return (null != locationClientClass);
    }
    
    //
    //  Constructor
    //
    
    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks listener, GooglePlayServicesClient.OnConnectionFailedListener failedListener)
    {
        try {
            // On failure client stays null and later calls do nothing.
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
     * Package-private so the proxy and event classes in this package can reach them.
     */
    static Method hasErrorMethod = null;
    static Method getGeofenceTransitionMethod = null;
    static Method getTriggeringGeofencesMethod = null;
    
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
}
