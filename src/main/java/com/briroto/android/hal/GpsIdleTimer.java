/*
 * Fires after LocationProvider's ten-second idle delay; it clears the timer field and the GPS-fix
 * flag so that startNetwork may resume network updates.
 */
package com.briroto.android.hal;

import com.briroto.android.lib.Debug;

class GpsIdleTimer implements Runnable
{
    final LocationProvider locationProvider;

    GpsIdleTimer(LocationProvider provider)
    {
        locationProvider = provider;
    }

    @Override
    public void run()
    {
        Debug.log(Debug.INFO, "[GpsIdleTimer] Location timer fired");
        locationProvider.idleTimer = null;
        locationProvider.gpsFixed = false;
        locationProvider.startNetwork();
    }
}
