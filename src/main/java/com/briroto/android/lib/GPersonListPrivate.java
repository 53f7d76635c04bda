/*
 * Extends GPersonList as a GEventSink that searches a vector of GPerson candidates, can be
 * aborted, and is given the found people with a percentage.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventSink;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.GVector;

/**
 * Library-side person list, filled by a search.
 */
public interface GPersonListPrivate extends GPersonList, GEventSink
{
    void abort();
    GArray<GPerson> getPeople();
    int getPercentage();
    void search(GVector<GPerson> candidates);
    void setPeopleFound(GVector<GPerson> people, int percent);
}
