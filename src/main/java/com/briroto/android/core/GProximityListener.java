/*
 * Receives enter and leave callbacks for the GRegion values that a GProximityProvider monitors.
 */
package com.briroto.android.core;

/**
 * Told when a monitored region is entered or left.
 */
public interface GProximityListener extends GCommon
{
    public void regionEntered(GRegion region);
    public void regionLeft(GRegion region);
}
