/*
 * A single static check that combines the fine-location permission with the enabled state of the
 * location providers.
 */
package com.briroto.android.hal;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;

/**
 * Whether the device can take proximity alerts now: fine location is granted and a location
 * provider is enabled.
 */
final class DeviceState
{
    public static boolean isReady(Context context)
    {
        // The permission is checked first, so without it the LocationManager is never queried.
        if (!PermissionHelper.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION))
        {
            return false;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either GPS or the network provider is enough; a missing location service gives false.
        return (lm != null) && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    private DeviceState()
    {
    }
}
