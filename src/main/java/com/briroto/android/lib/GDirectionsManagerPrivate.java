/*
 * Internal routing service: queryDirections takes a meta type ID, start and finish coordinates,
 * and an int mode, and hands results to the given GDirectionsListener.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GDirectionsManager;
import com.briroto.android.core.GLatLng;

public interface GDirectionsManagerPrivate  extends GDirectionsManager
{
    public void start(GBrirotoPrivate briroto);
    public void stop();
    public void setActive(boolean active);
    public void queryDirections(long metaTypeId, GLatLng start, GLatLng finish, int mode, GDirectionsListener listener);
}
