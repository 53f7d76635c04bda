/*
 * Configures the generic PoiSearcher for the prepark category with a 30000 m search radius, a 500
 * m route limit and MUST_HAVE_CUSTOM_DATA set, and hands the custom data to
 * WaypointHelper.parsePreparkHttpData.
 */
package de.velravik.maptrip.apihelper.poi;

import de.velravik.android.maptripapi.BaseTask;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.maptrip.apihelper.PoiCategoryHelper;
import de.velravik.maptrip.apihelper.WaypointHelper;
import de.velravik.maptrip.enums.PoiType;

public class PreparkSearcher extends PoiSearcher {

	public PreparkSearcher(boolean searchAlongRoute) {
		super(searchAlongRoute);
		SEARCH_RADIUS_METERS = 30000;
		MAX_METERS_FROM_ROUTE = 500;// metre vom route entfernt

		MUST_HAVE_CUSTOM_DATA = true;
		poiCat = PoiCategoryHelper.getPoiCategory(PoiType.PREPARK);
	}

	protected boolean parseCustomData(String xmlString, Waypoint wpt) {
		return WaypointHelper.parsePreparkHttpData(xmlString, wpt);
	}

	/**
	 * Only delegates to the base handling.
	 */
	public void taskFinished(BaseTask iTask) {
		super.taskFinished(iTask);
	}
}
