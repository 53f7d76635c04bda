/*
 * Receives network-provider fixes for LocationProvider and maps the provider's callbacks onto
 * networkState. Fixes go through reportLocation, and only accepted ones set state 3. Disabling
 * sets 2; enabling or AVAILABLE sets 1; OUT_OF_SERVICE or TEMPORARILY_UNAVAILABLE set 4.
 * LocationProvider creates one in startNetwork and discards it in stopNetwork, which the GPS
 * listener triggers after a GPS fix.
 */
package com.briroto.android.hal;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.briroto.android.lib.Debug;

class NetworkLocationListener implements LocationListener
{
    final LocationProvider locationProvider;
    protected boolean active;

    NetworkLocationListener(LocationProvider provider)
    {
        locationProvider = provider;
        active = false;
    }

    /**
     * Permission is checked before the try, so a missing permission returns false without touching
     * active. active is set before the request so that an exception resets it; a repeat call while
     * active returns true without re-requesting.
     */
    protected boolean startUpdates(LocationManager locationManager,
            int timeInterval, int distance)
    {
        if (!LocationProvider.hasLocationPermission(locationProvider.context)) return false;
        try
        {
            if (!active)
            {
                active = true;
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, timeInterval, distance, this);
            }
        }
        catch (Throwable e)
        {
            active = false;
            Debug.ex(e, false);
        }
        return active;
    }

    /**
     * networkState is reset to 1 directly, not through setNetworkState, so the merged state is not
     * recomputed here.
     */
    protected void stopUpdates(LocationManager locationManager)
    {
        if (active)
        {
            try
            {
                locationManager.removeUpdates(this);
            }
            catch (Throwable e)
            {
                Debug.ex(e, false);
            }
            active = false;
            locationProvider.networkState = 1;
        }
    }

    @Override
    public void onLocationChanged(Location location)
    {
        try
        {
            // An accepted network fix does not stop GPS or set gpsFixed; only the GPS listener
            // does that.
            if ((location != null) && locationProvider.reportLocation("NETWORK", location))
                locationProvider.setNetworkState(3);
        }
        catch (Throwable e)
        {
            Debug.ex(e, false);
        }
    }

    @Override
    public void onProviderDisabled(String provider)
    {
        Debug.log(Debug.NOTICE, "[ProviderNetwork::onProviderDisabled] - " + provider);
        locationProvider.setNetworkState(2);
    }

    @Override
    public void onProviderEnabled(String provider)
    {
        Debug.log(Debug.NOTICE, "[ProviderNetwork::onProviderEnabled] - " + provider);
        locationProvider.setNetworkState(1);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
        if (android.location.LocationProvider.OUT_OF_SERVICE == status)
        {
            Debug.log(Debug.NOTICE, "[ProviderNetwork::onStatusChanged] - OUT_OF_SERVICE, " + provider);
            locationProvider.setNetworkState(4);
        }
        else if (android.location.LocationProvider.TEMPORARILY_UNAVAILABLE == status)
        {
            Debug.log(Debug.NOTICE, "[ProviderNetwork::onStatusChanged] - TEMPORARILY_UNAVAILABLE, " + provider);
            locationProvider.setNetworkState(4);
        }
        else if (android.location.LocationProvider.AVAILABLE == status)
        {
            Debug.log(Debug.NOTICE, "[ProviderNetwork::onStatusChanged] - AVAILABLE, " + provider);
            locationProvider.setNetworkState(1);
        }
        else
        {
            // Unknown status values leave networkState unchanged.
            Debug.log(Debug.NOTICE, "[ProviderNetwork::onStatusChanged] - UNKNOWN(" + status + "), " + provider);
        }
    }
}
