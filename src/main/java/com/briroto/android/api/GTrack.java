/*
 * Declares a track as an ordered GList of GLocation fixes, with a second list from
 * getNewLocations, a distance and a length. It is encoded into and decoded from a GPrimitive.
 */
package com.briroto.android.api;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GList;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;

/**
 * A track: the locations of a ticket's trip or route.
 */
public interface GTrack extends GCommon {
    public void decode(GPrimitive data);
    public void encode(GPrimitive data, int level);
    public int getDistance();
    public GList<GLocation> getLocations();
    public GList<GLocation> getNewLocations();
    public int length();
}
