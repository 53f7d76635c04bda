/*
 * Declares region monitoring for one GProximityListener. Regions are added singly or as a GArray
 * and removed singly; detachRegions returns them as a GArray, and locationChanged passes fixes in.
 */
package com.briroto.android.core;

/**
 * Monitors regions and reports entering and leaving them to a GProximityListener.
 */
public interface GProximityProvider extends GCommon
{
    public void setProximityListener(GProximityListener listener);
    public void startMonitoring(GRegion region);
    public void startMonitoring(GArray<GRegion> regions);
    public void stopMonitoring(GRegion region);
    public GArray<GRegion> detachRegions();
    public void locationChanged(GLocation location);
}
