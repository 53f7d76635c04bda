/*
 * Delayed check that LocationProviderFuse schedules when it connects without location permission.
 * While permission is still missing, it schedules a fresh copy of itself. Once permission exists,
 * it asks the connected client for updates with the stored request and sets state 2 if location
 * mode is off.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GLocationProvider;
import com.briroto.android.lib.Debug;

class FusePermissionTimer implements Runnable
{
    final LocationProviderFuse fuseProvider;
    private GLocationProvider provider;

    public FusePermissionTimer(LocationProviderFuse fuseProvider, GLocationProvider provider)
    {
        this.fuseProvider = fuseProvider;
        this.provider = provider;
    }

    @Override
    public void run()
    {
        Debug.log(Debug.INFO, "[PermissionTimer] Permission timer fired");
        // Cleared first because startPermissionTimer only schedules when the field is null.
        fuseProvider.permissionTimer = null;
        if (!LocationProvider.hasLocationPermission(fuseProvider.context))
        {
            fuseProvider.startPermissionTimer(provider);
        }
        else
        {
            fuseProvider.locationClient.requestLocationUpdates(fuseProvider.locationRequest, fuseProvider);
            if (!fuseProvider.isLocationModeEnabled())
                fuseProvider.setState(2);
        }
    }
}
