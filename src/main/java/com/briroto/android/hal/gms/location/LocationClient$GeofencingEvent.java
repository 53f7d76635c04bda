package com.briroto.android.hal.gms.location;

import java.util.List;

/**
 * Version-neutral view of a geofence transition delivered by Intent.
 */
public interface LocationClient$GeofencingEvent
{
    public boolean hasError();

    public int getGeofenceTransition();

    public List<Geofence> getTriggeringGeofences();
}
