/*
 * Declares a builder that collects GLocation fixes one at a time and yields a GTrack. Its distance
 * is either computed by calculateDistance or set directly with setDistance.
 */
package com.briroto.android.api;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GLocation;

/**
 * Builds a track from single locations.
 */
public interface GTrackBuilder extends GCommon {
    public void addLocation(GLocation location);
    public void calculateDistance();
    public GTrack getTrack();
    public void setDistance(int distance);
    public void setSource(int source);
}
