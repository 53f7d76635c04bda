package com.briroto.android.lib;

import com.briroto.android.core.GProximityListener;
import com.briroto.android.core.GRegion;

/**
 * Passes only region entries to the AutoProxManager; exits are dropped.
 */
class RegionForwarder implements GProximityListener
{
    //  Constructors.
    public RegionForwarder(AutoProxManager target)
    {
        _target = target;
    }

    //  GProximityListener interface.
    @Override
    public void regionEntered(GRegion region)
    {
        _target.regionEntered(region);
    }
    
    /**
     * Exits are not forwarded, so the monitor only ever hears about entries.
     */
    @Override
    public void regionLeft(GRegion region)
    {
        // do nothing
    }

    //  Private members.
    private AutoProxManager _target;
}
