/*
 * Declares a named geographic point: a GLatLng plus a name, a clone typed as GPlace and a
 * comparison against any GCommon.
 */
package com.briroto.android.api;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GLatLng;

/**
 * A named place.
 */
public interface GPlace extends GLatLng {
    public GPlace clone();
    public String getName();
    public boolean isEqual(GCommon obj);
}
