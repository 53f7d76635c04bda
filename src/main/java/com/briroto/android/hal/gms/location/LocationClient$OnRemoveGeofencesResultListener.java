package com.briroto.android.hal.gms.location;

import android.app.PendingIntent;

/**
 * Version-neutral listener for the result of removing geofences.
 */
public interface LocationClient$OnRemoveGeofencesResultListener
{
    public void onRemoveGeofencesByRequestIdsResult(int statusCode);

    public void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent);
}
