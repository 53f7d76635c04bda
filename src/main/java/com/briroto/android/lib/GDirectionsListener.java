/*
 * Callback for finished route queries that passes back the meta type ID and meta ID with the
 * resulting track.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GTrack;
import com.briroto.android.core.GCommon;

public interface GDirectionsListener extends GCommon
{
    public void routeCalculated(long metaTypeId, long metaId, GTrack track);
}
