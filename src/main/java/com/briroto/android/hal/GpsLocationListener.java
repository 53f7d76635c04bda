/*
 * Receives GPS fixes for LocationProvider and drives both its GPS state and the fallback to
 * network location. An accepted fix sets GPS state 3, stops the idle timer, sets gpsFixed and
 * stops network updates. Losing the provider, or its availability, while active starts the
 * provider's idle timer, and when that timer expires network updates come back. The active flag
 * keeps updates from being requested or removed twice.
 */
package com.briroto.android.hal;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.briroto.android.lib.Debug;

class GpsLocationListener implements LocationListener
{
    final LocationProvider locationProvider;
    /**
     * Read by the disable and status callbacks to decide whether to start the idle timer.
     */
    protected boolean active;

    GpsLocationListener(LocationProvider provider)
    {
        locationProvider = provider;
        active = false;
    }

    /**
     * Returns true if updates are running after the call, including when they were already
     * running; returns false when permission is missing or the request throws. active is set
     * before the request so that a thrown exception can reset it.
     */
    protected boolean startUpdates(LocationManager locationManager,
            long timeInterval, float distance)
    {
        try
        {
            if (!active)
            {
                if (!LocationProvider.hasLocationPermission(locationProvider.context)) return false;
                active = true;
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, timeInterval, distance, this);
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
     * Always stops the idle timer and clears gpsFixed, even when not active. gpsState is written
     * directly to 1, skipping setGpsState and its listener notification.
     */
    protected void stopUpdates(LocationManager locationManager)
    {
        if (active)
        {
            try
            {
                locationManager.removeUpdates(this);
                Debug.log(Debug.NOTICE, "[ProviderGps::stop] Updates removed");
            }
            catch (Throwable e)
            {
                Debug.ex(e, false);
            }
            active = false;
            locationProvider.gpsState = 1;
        }
        locationProvider.stopIdleTimer();
        locationProvider.gpsFixed = false;
    }

    @Override
    public void onLocationChanged(Location location)
    {
        try
        {
            // reportLocation returns true only for a fix accepted as better than the last one, so
            // rejected fixes change no state.
            if ((location != null) && locationProvider.reportLocation("GPS", location))
            {
                locationProvider.setGpsState(3);
                locationProvider.stopIdleTimer();
                locationProvider.gpsFixed = true;
                // Network updates are dropped while GPS holds a fix; startNetwork refuses to
                // restart them until gpsFixed is cleared.
                locationProvider.stopNetwork();
            }
        }
        catch (Throwable e)
        {
            Debug.ex(e, false);
        }
    }

    @Override
    public void onProviderDisabled(String provider)
    {
        Debug.log(Debug.NOTICE, "[ProviderGps::onProviderDisabled] - " + provider);
        if (active)
            locationProvider.startIdleTimer();
        locationProvider.setGpsState(2);
    }

    @Override
    public void onProviderEnabled(String provider)
    {
        Debug.log(Debug.NOTICE, "[ProviderGps::onProviderEnabled] - " + provider);
        locationProvider.setGpsState(1);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
        if (android.location.LocationProvider.OUT_OF_SERVICE == status)
        {
            Debug.log(Debug.NOTICE, "[ProviderGps::onStatusChanged] - OUT_OF_SERVICE, " + provider);
            locationProvider.setGpsState(4);
        }
        else if (android.location.LocationProvider.TEMPORARILY_UNAVAILABLE == status)
        {
            Debug.log(Debug.NOTICE, "[ProviderGps::onStatusChanged] - TEMPORARILY_UNAVAILABLE, " + provider);
            locationProvider.setGpsState(4);
        }
        else if (android.location.LocationProvider.AVAILABLE == status)
        {
            Debug.log(Debug.NOTICE, "[ProviderGps::onStatusChanged] - AVAILABLE, " + provider);
            locationProvider.setGpsState(1);
        }
        else
        {
            Debug.log(Debug.NOTICE, "[ProviderGps::onStatusChanged] - UNKNOWN(" + status + "), " + provider);
        }
        // Any status other than AVAILABLE, including unknown values, starts the idle timer when
        // updates are active.
        if (android.location.LocationProvider.AVAILABLE != status)
        {
            Debug.log(Debug.NOTICE, "[ProviderGps::onStatusChanged] Not AVAILABLE");
            if (active)
                locationProvider.startIdleTimer();
        }
    }
}
