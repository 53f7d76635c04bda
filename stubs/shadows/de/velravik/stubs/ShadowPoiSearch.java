// Stand-in for the native engine's POI search (libmaptripApi) in maptripapi.PoiSearch.
package de.velravik.stubs;

import de.velravik.android.api.Position;
import de.velravik.android.maptripapi.PoiCategory;
import de.velravik.android.maptripapi.PoiSearch;
import de.velravik.android.maptripapi.Task;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.ApiError;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Searches the POIs of the map data set ({@link ShadowPoiCategory}) around a point or along the
 * route ahead: those of the categories asked for (or their sub categories; all for none) within
 * the distance, whose name holds the name asked for, nearest first, each with its distance; with
 * them the live and injected sources' POIs ({@link LivePois}). A search without a position (or
 * at the engine's empty 0/0) fails.
 * It runs as the engine's task ({@link ShadowBaseTask#start}).
 */
@Implements(value = PoiSearch.class, isInAndroidSdk = false)
public class ShadowPoiSearch {

	@Implementation
	protected static Task<Iterable<Waypoint>> searchPoisAroundPointNative(final Position position, final int distInMeters,
			List<PoiCategory> categories, final String name) {
		final List<ShadowPoiCategory.Category> wanted = wanted(categories);
		return ShadowBaseTask.start(PoiSearch.class, ShadowBaseTask.waypointList(), progress -> {
			Position center = ShadowProjection.internalCoordinatesToWGS84(position);
			List<ShadowWaypoint.State> found = new ArrayList<ShadowWaypoint.State>();
			// no position (e.g. the engine's empty 0/0 before the first GPS fix)
			if (center == null || position.getXCoord() == 0 && position.getYCoord() == 0)
				return ShadowBaseTask.found(ApiError.WRONG_PARAM, found);
			synchronized (HandleTable.class) {
				for (ShadowWaypoint.State poi : ShadowPoiCategory.pois()) {
					Position at = ShadowProjection.internalCoordinatesToWGS84(poi.position);
					double distance = ShadowNativeHelper.distance(center.getLatitude(), center.getLongitude(), at.getLatitude(),
							at.getLongitude());
					if (inCategory(poi, wanted) && distance <= distInMeters && matches(poi, name)) {
						ShadowWaypoint.State result = poi.copy();
						result.distance = distance;
						found.add(result);
					}
				}
			}
			found.addAll(LivePois.around(position, distInMeters, wanted, name));
			return sorted(ApiError.OK, found);
		});
	}

	private static List<ShadowPoiCategory.Category> wanted(List<PoiCategory> categories) {
		List<ShadowPoiCategory.Category> wanted = new ArrayList<ShadowPoiCategory.Category>();
		for (PoiCategory category : categories == null ? new ArrayList<PoiCategory>() : categories)
			wanted.add(HandleTable.of(category, ShadowPoiCategory.Category.class));
		return wanted;
	}

	private static boolean inCategory(ShadowWaypoint.State poi, List<ShadowPoiCategory.Category> wanted) {
		boolean inCategory = wanted.isEmpty();
		for (ShadowPoiCategory.Category category : wanted)
			inCategory |= category != null && category.contains((ShadowPoiCategory.Category) poi.poiCategory);
		return inCategory;
	}

	private static boolean matches(ShadowWaypoint.State poi, String name) {
		return name == null || poi.text.get("name").toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT));
	}

	/** The POIs found, nearest first, each with its index in the list. */
	private static ShadowBaseTask.State sorted(ApiError result, List<ShadowWaypoint.State> found) {
		found.sort(Comparator.comparingDouble(poi -> poi.distance));
		for (int i = 0; i < found.size(); i++)
			found.get(i).iterationIndex = i;
		return ShadowBaseTask.found(result, found);
	}

	/** The app listens for POI events now: the live sources are connected ({@link ShadowPoiSource}). */
	@Implementation
	protected static void initPoiSearchCallbacks() {
		ShadowPoiSource.connect();
	}

	/**
	 * The POIs within distFromRouteInMeters of the look-ahead ({@link LivePois#ahead}: the guided
	 * route or the most probable path), at most percentageOfRoute metres along it (0: all),
	 * nearest first by the way there: the data set's and the live ones ({@link LivePois}). Each
	 * carries its way along the route and the attributes DIST_FROM_CURR_POS_ON_ROUTE,
	 * DIST_FROM_ROUTE and DIST_TO_DESTINATION (m). Without a look-ahead the search fails.
	 */
	@Implementation
	protected static Task<Iterable<Waypoint>> searchPoisAlongRouteNative(final int distFromRouteInMeters,
			List<PoiCategory> categories, final String name, final double percentageOfRoute) {
		final List<ShadowPoiCategory.Category> wanted = wanted(categories);
		return ShadowBaseTask.start(PoiSearch.class, ShadowBaseTask.waypointList(), progress -> {
			List<Position> route = LivePois.ahead();
			List<ShadowWaypoint.State> found = new ArrayList<ShadowWaypoint.State>();
			if (route == null || route.size() < 2)
				return ShadowBaseTask.found(route == null ? ApiError.OPERATION_INVALID : ApiError.OK, found);
			List<ShadowWaypoint.State> data = new ArrayList<ShadowWaypoint.State>();
			synchronized (HandleTable.class) {
				for (ShadowWaypoint.State poi : ShadowPoiCategory.pois())
					if (inCategory(poi, wanted) && matches(poi, name))
						data.add(poi.copy());
			}
			found.addAll(LivePois.nearRoute(route, data, distFromRouteInMeters, percentageOfRoute));
			found.addAll(LivePois.alongRoute(route, distFromRouteInMeters, wanted, name, percentageOfRoute));
			return sorted(ApiError.OK, found);
		});
	}
}
