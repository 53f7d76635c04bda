package com.briroto.android.lib;

import com.briroto.android.core.GLocation;

/**
 * This task accepts and processes new locations.
 */
class LocationDispatchTask implements Runnable
{
    /**
     * Carries a fix and its filter decision to the main thread. When run there, processLocation
     * stores or declines it without filtering again.
     */
    public LocationDispatchTask(LocationManagerImpl locationManager, GLocation location, boolean accepted)
    {
        // Remember this information for later processing.
        this.locationManager = locationManager;
        this.location = location;
        this.accepted = accepted;
    }

    @Override
    public void run()
    {
        // Process this location.
        locationManager.processLocation(location, accepted);
    }

    /**
     * Related location manager.
     */
    private LocationManagerImpl locationManager;

    /**
     * Location being processed.
     */
    private GLocation location;

    /**
     * True if location was accepted.
     */
    private boolean accepted;
}
