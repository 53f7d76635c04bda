/*
 * Builds a GTrack by filling a LocationBuffer: addLocation appends without the time checks that
 * LocationBuffer.add applies, and getTrack returns the same buffer, so later builder calls still
 * change a track already handed out.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GTrack;
import com.briroto.android.api.GTrackBuilder;
import com.briroto.android.core.GLocation;

class TrackBuilderImpl implements GTrackBuilder
{
    private GTrackPrivate track;

    public TrackBuilderImpl()
    {
        track = new LocationBuffer();
    }

    @Override
    public void addLocation(GLocation location) {
        track.addCore(location);
    }

    @Override
    public void setSource(int source) {
        track.setSource(source);
    }

    @Override
    public void setDistance(int distance) {
        track.setDistance(distance);
    }

    @Override
    public void calculateDistance() {
        track.calculateDistance();
    }

    @Override
    public GTrack getTrack()
    {
        return track;
    }
}
