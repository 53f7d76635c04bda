/*
 * Provides location updates, last location and geofencing through the Play Services
 * LocationServices, FusedLocationApi, GeofencingApi and GeofencingEvent types. All of these are
 * found by reflection in init and held in static fields. Instances wrap a GoogleApiClient made
 * with the static api object and pass client.getSelf() plus converted arguments to the stored
 * Methods. Listeners are bridged by dynamic proxies of the Play Services LocationListener
 * interface. Geofence outcomes come back as integer status codes through
 * GoogleApiClient.setCallbackPendingResultStatus. Exceptions are caught and dropped, so failures
 * show only as null returns, default values or callbacks that never arrive.
 */
package com.briroto.android.hal.gms.gms7.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.briroto.android.hal.gms.common.GooglePlayServicesClient;
import com.briroto.android.hal.gms.gms7.common.GoogleApiClient;
import com.briroto.android.hal.gms.location.Geofence;
import com.briroto.android.hal.gms.location.LocationListener;
import com.briroto.android.hal.gms.location.LocationRequest;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;

public class LocationClient extends com.briroto.android.hal.gms.location.LocationClient
{
    // Proxies the Google Play Services LocationListener interface onto our own listener.
    public static class LocationListenerHandler implements InvocationHandler
    {
        /**
         * Each call builds a new proxy, so the request and remove paths never pass the same
         * object. Two proxies for one listener compare equal only through the hashCode and equals
         * routing in invoke. locationListenerClass must already be set by init.
         */
        public static Object create(LocationListener listener)
        {
            return Proxy.newProxyInstance(locationListenerClass.getClassLoader(),
                    new Class[]
                            {
                                    locationListenerClass
                            },
                    new LocationListenerHandler(listener));
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {
            try
            {
                // Proxy sends hashCode and equals calls with the Method objects declared on
                // Object. This is why they are compared against hashCodeMethod and equalsMethod
                // from init. onLocationChanged is forwarded with its single Location argument.
                if (method.equals(onLocationChangedMethod))
                {
                    listener.onLocationChanged((Location)args[0]);

                }
                else if (method.equals(hashCodeMethod))
                {
                    // Delegating makes every proxy for the same listener hash alike.
                    return listener.hashCode();
                }
                else if (method.equals(equalsMethod))
                {
                    try
                    {
                        // A null argument, a non-proxy, or a proxy with another handler type
                        // throws here, and the inner catch makes equals return false.
                        LocationListenerHandler other = (LocationListenerHandler)Proxy.getInvocationHandler(args[0]);
                        return listener.equals(other.listener);
                    }
                    catch (Exception e)
                    {
                        return false;
                    }
                }
                else
                {
                    return method.invoke(locationListenerClass, args);
                }
            }
            catch (Throwable e)
            {
            }

            // Reached after onLocationChanged, which is void, and whenever an exception was
            // caught.
            return null;
        }

        private LocationListenerHandler(LocationListener listener)
        {
            this.listener = listener;
        }

        private LocationListener listener;
    }

    // Ctor.
    public LocationClient(Context context,
                          GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks,
                          GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener)
    {
        // Uses the LocationServices API token, not the one in ActivityRecognitionClient.
        client = GoogleApiClient.create(context, api, connectionCallbacks, connectionFailedListener);
    }

    //
    // Has support / init
    //

    public static boolean isSupported(Context context)
    {
        return (GoogleApiClient.isSupported());
    }

    //
    // Base class implementation
    //

    @Override
    public void connect()
    {
        client.connect();
    }

    @Override
    public void disconnect()
    {
        client.disconnect();
    }

    @Override
    public void requestLocationUpdates(LocationRequest request, LocationListener listener)
    {
        try
        {
            // request.getRequest() supplies the object for the _LocationRequest parameter, and a
            // fresh proxy wraps the listener.
            requestLocationUpdatesMethod.invoke(
                    fusedLocationApi,
                    client.getSelf(),
                    request.getRequest(),
                    LocationListenerHandler.create(listener));
        }
        catch (Throwable e)
        {
        }
    }

    @Override
    public void removeLocationUpdates(LocationListener listener)
    {
        try
        {
            // The proxy passed here is new, not the registered one. It equals that one only
            // through the handler's equals delegation to the wrapped listener.
            removeLocationUpdatesMethod.invoke(
                    fusedLocationApi,
                    client.getSelf(),
                    LocationListenerHandler.create(listener));
        }
        catch (Throwable e)
        {
        }
    }

    @Override
    public Location getLastLocation()
    {
        // Stays null if init never found the method, the client is unusable, or the call throws.
        Location lastLoc = null;

        try
        {
            lastLoc = (Location)getLastLocationMethod.invoke(fusedLocationApi, client.getSelf());
        }
        catch (Throwable e)
        {
        }

        return lastLoc;
    }

    //
    // geo-fence support
    //

    @Override
    public void addGeofences(List<Geofence> geofenceList, PendingIntent intent, final LocationClient.OnAddGeofencesResultListener listener)
    {
        try
        {
            // Each Geofence is replaced by its native self() object. Vector is a List, which
            // matches the List parameter found in init. An empty list is passed on as an empty
            // Vector.
            final Vector<Object> addRequests = new Vector<Object>(geofenceList.size());
            for (Geofence geofence : geofenceList)
            {
                addRequests.addElement(geofence.self());
            }

            // The returned object is handed to setCallbackPendingResultStatus, which reports its
            // status as an int.
            Object pendingResult = addGeofencesMethod.invoke(
                    geofencingApi,
                    client.getSelf(),
                    addRequests,
                    intent);

            // The status code reaches the caller's listener unchanged. If anything before this
            // throws, the listener is never called.
            GoogleApiClient.setCallbackPendingResultStatus(pendingResult,
                    new GoogleApiClient.OnStatusCallbackListener()
                    {
                        @Override
                        public void onResult(int statusCode)
                        {
                            listener.onAddGeofencesResult(statusCode);
                        }
                    });
        }
        catch (Throwable e)
        {
        }
    }

    @Override
    public void removeGeofences(List<String> geofencesToStopList, final LocationClient.OnRemoveGeofencesResultListener listener)
    {
        try
        {
            // The request id strings are passed as given, with no conversion.
            Object pendingResult = removeGeofencesByIdsMethod.invoke(
                    geofencingApi,
                    client.getSelf(),
                    geofencesToStopList);

            GoogleApiClient.setCallbackPendingResultStatus(pendingResult,
                    new GoogleApiClient.OnStatusCallbackListener()
                    {
                        @Override
                        public void onResult(int statusCode)
                        {
                            listener.onRemoveGeofencesByRequestIdsResult(statusCode);
                        }
                    });
        }
        catch (Throwable e)
        {
        }
    }

    @Override
    public void removeGeofences(final PendingIntent pendingIntent, final LocationClient.OnRemoveGeofencesResultListener listener)
    {
        try
        {
            // pendingIntent is final so the callback can hand it back with the status.
            Object pendingResult = removeGeofencesByIntentMethod.invoke(
                    geofencingApi,
                    client.getSelf(),
                    pendingIntent);

            GoogleApiClient.setCallbackPendingResultStatus(pendingResult,
                    new GoogleApiClient.OnStatusCallbackListener()
                    {
                        @Override
                        public void onResult(int statusCode)
                        {
                            listener.onRemoveGeofencesByPendingIntentResult(statusCode, pendingIntent);
                        }
                    });
        }
        catch (Throwable e)
        {
        }
    }

    //
    // Geofence support
    //

    public static class GeofencingEvent implements com.briroto.android.hal.gms.location.LocationClient.GeofencingEvent
    {
        /**
         * fromIntent is static, so it is invoked with a null target. On failure nativeEvent stays
         * null, and the getters below fall back to their defaults.
         */
        public GeofencingEvent(Intent intent)
        {
            try
            {
                this.nativeEvent = fromIntentMethod.invoke(null, intent);
            }
            catch (Throwable e)
            {
            }
        }

        @Override
        public boolean hasError()
        {
            // Defaults to true, so a missing method or null event reads as an error.
            boolean has = true;

            try
            {
                has = (Boolean)hasErrorMethod.invoke(nativeEvent);
            }
            catch (Throwable e)
            {
            }

            return has;
        }

        @Override
        public int getGeofenceTransition()
        {
            // Falls back to 0 when the call fails.
            int transition = 0;

            try
            {
                transition = (Integer)getGeofenceTransitionMethod.invoke(nativeEvent);
            }
            catch (Throwable e)
            {
            }

            return transition;
        }

        @Override
        public List<Geofence> getTriggeringGeofences()
        {
            // Returns null on any failure, but an empty native list yields an empty Vector. Each
            // native entry is wrapped in a new Geofence.
            Vector<Geofence> triggers = null;

            try
            {
                List triggerList = (List)getTriggeringGeofencesMethod.invoke(nativeEvent);

                triggers = new Vector<Geofence>(triggerList.size());
                for (Object trigger : triggerList)
                {
                    triggers.addElement(new Geofence(trigger));
                }
            }
            catch (Throwable e)
            {
                triggers = null;
            }

            return triggers;
        }

        private Object nativeEvent = null;
    }

    /**
     * init assigns fields in order, so a non-null addGeofencesMethod means the location update
     * methods before it were found too. The context is ignored.
     */
    public static boolean isGeofencingSupported(Context context)
    {
        boolean rval = false;

        if (GoogleApiClient.isSupported())
        {
            rval = (addGeofencesMethod != null);
        }

        return rval;
    }

    /**
     * A non-null request method does not imply that the geofencing methods were found.
     */
    public static boolean isLocationSupported(Context context)
    {
        boolean rval = false;

        if (GoogleApiClient.isSupported())
        {
            rval = (requestLocationUpdatesMethod != null);
        }

        return rval;
    }

    /**
     * Stops at the first failure and returns false, leaving all later fields null; the
     * isXSupported checks read those nulls. It does not call GoogleApiClient.init. The parameter
     * types come from GoogleApiClient._GoogleApiClient and LocationRequest._LocationRequest as
     * they stand when it runs.
     */
    public static boolean init()
    {
        try
        {
            locationListenerClass = Class.forName("com.google.android.gms.location.LocationListener");
            onLocationChangedMethod = locationListenerClass.getMethod("onLocationChanged",
                    new Class[]{Location.class});

            // These are the Method objects Proxy passes to the handler for hashCode and equals.
            hashCodeMethod = Object.class.getMethod("hashCode", (Class[])null);
            equalsMethod = Object.class.getMethod("equals", Object.class);

            Class<?> locServicesClass = Class.forName("com.google.android.gms.location.LocationServices");
            api = locServicesClass.getField("API").get(null);
            fusedLocationApi = locServicesClass.getField("FusedLocationApi").get(null);

            requestLocationUpdatesMethod = fusedLocationApi.getClass().getMethod("requestLocationUpdates",
                    new Class[]{GoogleApiClient._GoogleApiClient,
                                LocationRequest._LocationRequest,
                                locationListenerClass});
            removeLocationUpdatesMethod = fusedLocationApi.getClass().getMethod("removeLocationUpdates",
                    new Class[]{GoogleApiClient._GoogleApiClient,
                                locationListenerClass});
            getLastLocationMethod = fusedLocationApi.getClass().getMethod("getLastLocation",
                    new Class[]{GoogleApiClient._GoogleApiClient});

            geofencingApi = locServicesClass.getField("GeofencingApi").get(null);
            addGeofencesMethod = geofencingApi.getClass().getMethod("addGeofences",
                    new Class[]{GoogleApiClient._GoogleApiClient,
                                List.class,
                                PendingIntent.class});
            removeGeofencesByIdsMethod = geofencingApi.getClass().getMethod("removeGeofences",
                    new Class[]{GoogleApiClient._GoogleApiClient,
                                List.class});
            removeGeofencesByIntentMethod = geofencingApi.getClass().getMethod("removeGeofences",
                    new Class[]{GoogleApiClient._GoogleApiClient,
                                PendingIntent.class});

            geofencingEventClass = Class.forName("com.google.android.gms.location.GeofencingEvent");
            hasErrorMethod = geofencingEventClass.getMethod("hasError", (Class[])null);
            getGeofenceTransitionMethod = geofencingEventClass.getMethod("getGeofenceTransition", (Class[])null);
            getTriggeringGeofencesMethod = geofencingEventClass.getMethod("getTriggeringGeofences", (Class[])null);
            fromIntentMethod = geofencingEventClass.getMethod("fromIntent", Intent.class);
        }
        catch (Throwable e)
        {
            return false;
        }

        return true;
    }

    /**
     * Set from LocationServices.API and used by every constructor call.
     */
    private static Object api                                   = null;

    // Location support.
    private static Object fusedLocationApi                      = null;
    private static Method requestLocationUpdatesMethod          = null;
    private static Method removeLocationUpdatesMethod           = null;
    private static Method getLastLocationMethod                 = null;

    // GeoFence support.
    private static Object geofencingApi                         = null;
    private static Method addGeofencesMethod                    = null;
    private static Method removeGeofencesByIdsMethod            = null;
    private static Method removeGeofencesByIntentMethod         = null;

    // GeofencingEvent support.
    private static Class<?> geofencingEventClass                = null;
    /**
     * Package-private, so GeofencingEvent and the handler read these directly.
     */
    static Method hasErrorMethod                                = null;
    static Method getGeofenceTransitionMethod                   = null;
    static Method getTriggeringGeofencesMethod                  = null;
    static Method fromIntentMethod                              = null;

    // Listener support.
    static Class<?> locationListenerClass                       = null;
    static Method onLocationChangedMethod                       = null;
    static Method hashCodeMethod                                = null;
    static Method equalsMethod                                  = null;

    /**
     * One wrapped client per instance, created in the constructor. Every API call passes its
     * getSelf() object.
     */
    GoogleApiClient client                                      = null;
}
