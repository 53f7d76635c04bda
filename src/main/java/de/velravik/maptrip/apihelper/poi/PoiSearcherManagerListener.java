/*
 * Callbacks a PoiSearcherManager sends its listeners: search started, error after the retries run
 * out, a new or reduced result list, and waypoints passed on the route.
 */
package de.velravik.maptrip.apihelper.poi;

import de.velravik.android.maptripapi.PoiCategory;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.ApiError;

import java.util.List;

public interface PoiSearcherManagerListener {
    public void onPoiSearchError(ApiError err);

    public void onNewPois(boolean wasSearchMadeAlongRouteOrAround, PoiCategory category);

    public void onPassedPois(List<Waypoint> wpts);

    public void onPoiSearchStarted();
}
