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

    public abstract void requestLocationUpdates(LocationRequest request, LocationListener listener);

    public abstract void removeLocationUpdates(LocationListener listener);

    public abstract Location getLastLocation();

    public abstract void addGeofences(List<Geofence> geofences, PendingIntent pendingIntent, LocationClient$OnAddGeofencesResultListener listener);

    public abstract void removeGeofences(List<String> requestIds, LocationClient$OnRemoveGeofencesResultListener listener);

    public abstract void removeGeofences(PendingIntent pendingIntent, LocationClient$OnRemoveGeofencesResultListener listener);
}
