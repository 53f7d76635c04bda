/*
 * Searches CLEVER_TANKEN stations within 10 km of the position or 500 m of the route; because
 * custom data is required, PoiSearcher reports OPERATION_CANCELLED when no found POI carries any.
 */
package de.velravik.maptrip.apihelper.poi;

import de.velravik.android.maptripapi.BaseTask;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.maptrip.apihelper.PoiCategoryHelper;
import de.velravik.maptrip.apihelper.WaypointHelper;
import de.velravik.maptrip.enums.PoiType;

public class FuelStationSearcher extends PoiSearcher {	
	public FuelStationSearcher(boolean searchAlongRoute) {
		super(searchAlongRoute);
		SEARCH_RADIUS_METERS = 10000;
		MAX_METERS_FROM_ROUTE = 500;
		MUST_HAVE_CUSTOM_DATA = true;
		poiCat = PoiCategoryHelper.getPoiCategory(PoiType.CLEVER_TANKEN);
	}
	
	@Override
	protected boolean parseCustomData(String xmlString, Waypoint wpt) {
		return WaypointHelper.parseCleverTankenHttpData(xmlString, wpt);
	}

	@Override
	public void taskFinished(BaseTask task) {
		super.taskFinished(task);
	}
}
