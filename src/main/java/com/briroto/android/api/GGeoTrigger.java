package com.briroto.android.api;

import com.briroto.android.core.GRegion;

/**
 * GGeoTrigger represents geo trigger.
 */
public interface GGeoTrigger extends GTrigger {
    /**
     * Returns the defined geofence region.
     * @return the defined geofence region
     */
    public GRegion getRegion();

    /**
     * Returns the transition mode that trigger.
     * @return the transition mode that trigger
     */
    public int getTransition();
} /* end interface GGeoTrigger */
