/*
 * Internal track contract that adds persistence and raw editing to the public track. It holds a
 * list of locations and a separate list of new ones, plus a source code and a distance. Points are
 * added, trimmed by time, merged from another track, and the distance can be recomputed.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GTrack;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPersistable;
import com.briroto.android.hal.GLinkedList;

public interface GTrackPrivate extends GTrack, GPersistable
{
    int getSource();
    void setSource(int source);
    void setLocations(GLinkedList<GLocation> list);
    void setNewLocations(GLinkedList<GLocation> list);
    void setDistance(int distance);
    GLinkedList<GLocation> getLocationsRaw();
    GLinkedList<GLocation> getNewLocationsRaw();
    void addCore(GLocation location);
    boolean add(GLocation location, long millis);
    boolean trim(long millis, boolean force, long anchor);
    void merge(GTrack track, long startTime);
    void calculateDistance();
}
