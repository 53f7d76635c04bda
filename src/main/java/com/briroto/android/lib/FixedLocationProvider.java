/*
 * A location provider that tracks nothing. It holds one location given at construction and passes
 * it once to the listener each time start runs. The listener must be set before start, because
 * setting it afterwards delivers nothing. stop and applyProfile do nothing.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GLocation;
import com.briroto.android.core.GLocationListener;
import com.briroto.android.core.GLocationProfile;
import com.briroto.android.core.GLocationProvider;

class FixedLocationProvider implements GLocationProvider
{
    //=========================================================================
    // Private Members
    //=========================================================================

    private GLocationListener locationCallback;       // listener that receives the fixed location on start
    private GLocation location;

    //=========================================================================
    // Constructors
    //=========================================================================

    public FixedLocationProvider(GLocation startingLocation)
    {
        location = startingLocation;
    }

    //=========================================================================
    // Override Methods
    //=========================================================================

    @Override
    public void setLocationListener( GLocationListener listener ) {
        locationCallback = listener;
    }

    @Override
    public void start()
    {
        if(locationCallback != null)
        {
            // The stored location is passed as it is, null included.
            locationCallback.locationChanged(location);
        }

    }

    @Override
    public void stop()
    {
    }

    @Override
    public boolean isStarted()
    {
        // Reports false even after start.
        return false;
    }

    @Override
    public GLocation getLastKnownLocation()
    {
        // Returns null, not the fixed location.
        return null;
    }

    //=========================================================================
    // Override Methods
    //=========================================================================

    @Override
    public void applyProfile(GLocationProfile profile)
    {
    }
}
