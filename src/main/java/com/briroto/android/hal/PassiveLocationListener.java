/*
 * Listens to the passive provider, which delivers fixes produced by other location requests on the
 * device, and forwards them to LocationProvider.reportLocation. It has no state of its own in
 * LocationProvider: accepted fixes change neither networkState nor gpsState, and the enable,
 * disable and status callbacks only log.
 */
package com.briroto.android.hal;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.briroto.android.lib.Debug;

class PassiveLocationListener implements LocationListener
{
    final LocationProvider locationProvider;
    /**
     * Keeps updates from being requested or removed twice.
     */
    protected boolean active;

    PassiveLocationListener(LocationProvider provider)
    {
        locationProvider = provider;
        active = false;
    }

    /**
     * Returns false when permission is missing or the request throws; active is set first so that
     * a thrown exception can reset it. startPassive passes zero for both interval and distance.
     */
    protected boolean startUpdates(LocationManager locationManager,
            int timeInterval, int distance)
    {
        try
        {
            if (!LocationProvider.hasLocationPermission(locationProvider.context)) return false;
            if (!active)
            {
                active = true;
                locationManager.requestLocationUpdates(
                        LocationManager.PASSIVE_PROVIDER, timeInterval, distance, this);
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
     * Unlike the GPS and network listeners, stopping changes no provider state.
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
        }
    }

    @Override
    public void onLocationChanged(Location location)
    {
        try
        {
            // The result of reportLocation is ignored, yet an accepted passive fix still becomes
            // lastLocation and so raises the bar for later GPS and network fixes.
            if (location != null)
                locationProvider.reportLocation("PASSIVE", location);
        }
        catch (Throwable e)
        {
            Debug.ex(e, false);
        }
    }

    @Override
    public void onProviderDisabled(String provider)
    {
        Debug.log(Debug.NOTICE, "[ProviderPassive::onProviderDisabled] - " + provider);
    }

    @Override
    public void onProviderEnabled(String provider)
    {
        Debug.log(Debug.NOTICE, "[ProviderPassive::onProviderEnabled] - " + provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
        // Status values are only logged; the passive source never affects the merged state.
        if (android.location.LocationProvider.OUT_OF_SERVICE == status)
        {
            Debug.log(Debug.NOTICE, "[ProviderPassive::onStatusChanged] - OUT_OF_SERVICE, " + provider);
        }
        else if (android.location.LocationProvider.TEMPORARILY_UNAVAILABLE == status)
        {
            Debug.log(Debug.NOTICE, "[ProviderPassive::onStatusChanged] - TEMPORARILY_UNAVAILABLE, " + provider);
        }
        else if (android.location.LocationProvider.AVAILABLE == status)
        {
            Debug.log(Debug.NOTICE, "[ProviderPassive::onStatusChanged] - AVAILABLE, " + provider);
        }
        else
        {
            Debug.log(Debug.NOTICE, "[ProviderPassive::onStatusChanged] - UNKNOWN(" + status + "), " + provider);
        }
    }
}
