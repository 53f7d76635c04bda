package com.briroto.android.lib;

/**
 * Runnable that asks the sine location provider to issue its next location update.
 */
public class LocationUpdateRunnable
    implements Runnable
{
    private SineLocationProvider locationProvider;

    public LocationUpdateRunnable(SineLocationProvider provider)
    {
        locationProvider = provider;
    }

    @Override
    public void run()
    {
        locationProvider.locationUpdated();
    }
}
