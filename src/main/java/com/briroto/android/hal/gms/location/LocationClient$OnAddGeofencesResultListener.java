package com.briroto.android.hal.gms.location;

/**
 * Version-neutral listener for the result of adding geofences.
 */
public interface LocationClient$OnAddGeofencesResultListener
{
    public void onAddGeofencesResult(int statusCode);
}
