/*
 * Abstract location client whose subclasses wrap a library client. After connect, callers request
 * location updates or the last location, and add or remove geofences. Requests and fences travel
 * as the LocationRequest and Geofence wrappers, and geofence outcomes come back as integer status
 * codes through the nested listener interfaces.
 */
package com.briroto.android.hal.gms.location;

import android.app.PendingIntent;
import android.location.Location;

import java.util.List;

/**
 * Version-neutral location client; the gms6 and gms7 wrappers implement it by reflection.
 */
public abstract class LocationClient
{
    public abstract void connect();

    public abstract void disconnect();

    /**
     * The request is the wrapper; its getRequest holds the library object.
     */
    public abstract void requestLocationUpdates(LocationRequest request, LocationListener listener);

    public abstract void removeLocationUpdates(LocationListener listener);

    public abstract Location getLastLocation();

    /**
     * Fences are passed as wrappers, and the outcome comes to the listener as one status code.
     */
    public abstract void addGeofences(List<Geofence> geofences, PendingIntent pendingIntent, LocationClient.OnAddGeofencesResultListener listener);

    /**
     * Removal by the request ids that Geofence.getRequestId reports; the outcome reaches
     * onRemoveGeofencesByRequestIdsResult.
     */
    public abstract void removeGeofences(List<String> requestIds, LocationClient.OnRemoveGeofencesResultListener listener);

    /**
     * Removal keyed by a PendingIntent rather than by request ids.
     */
    public abstract void removeGeofences(PendingIntent pendingIntent, LocationClient.OnRemoveGeofencesResultListener listener);

    /**
     * Version-neutral view of a geofence transition delivered by Intent.
     */
    public interface GeofencingEvent
    {
        public boolean hasError();

        public int getGeofenceTransition();

        /**
         * Triggering fences come back as Geofence wrappers, so getRequestId identifies each one.
         */
        public List<Geofence> getTriggeringGeofences();
    }

    /**
     * Version-neutral listener for the result of adding geofences.
     */
    public interface OnAddGeofencesResultListener
    {
        public void onAddGeofencesResult(int statusCode);
    }

    /**
     * Version-neutral listener for the result of removing geofences.
     */
    public interface OnRemoveGeofencesResultListener
    {
        public void onRemoveGeofencesByRequestIdsResult(int statusCode);

        public void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent);
    }
}
