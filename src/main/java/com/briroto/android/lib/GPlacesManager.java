/*
 * Declares a saved list of GPlace entries loaded from a context holder under a string key; places
 * are added and checked as objects but removed by int index.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GPlace;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.hal.GContextHolder;

/**
 * The list of favourite places.
 */
public interface GPlacesManager extends GCommon
{
    void addPlace(GPlace place);
    GArray<GPlace> getPlaces();
    boolean hasPlace(GPlace place);
    void load(GContextHolder contextHolder, String brirotoKey);
    void removePlace(int index);
    void save();
    void start(GBriroto briroto);
    void stop();
}
