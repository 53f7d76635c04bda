/*
 * Fifteen-second poll scheduled by LocationProvider.startPermissionTimer. While location
 * permission is missing it reschedules itself, and once permission is granted it calls start on
 * the provider it was given.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GLocationProvider;
import com.briroto.android.lib.Debug;

class PermissionTimer implements Runnable
{
    final LocationProvider locationProvider;
    private GLocationProvider provider;

    public PermissionTimer(LocationProvider locationProvider, GLocationProvider provider)
    {
        this.locationProvider = locationProvider;
        this.provider = provider;
    }

    @Override
    public void run()
    {
        Debug.log(Debug.INFO, "[PermissionTimer] Permission timer fired");
        // Cleared first so that the null check in startPermissionTimer does not block the
        // reschedule.
        locationProvider.permissionTimer = null;
        if (!LocationProvider.hasLocationPermission(locationProvider.context))
            locationProvider.startPermissionTimer(provider);
        else
            provider.start();
    }
}
