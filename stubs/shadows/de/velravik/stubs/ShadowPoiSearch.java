// Stand-in for the native engine's POI search (libmaptripApi) in maptripapi.PoiSearch.
package de.velravik.stubs;

import de.velravik.android.api.Position;
import de.velravik.android.maptripapi.PoiCategory;
import de.velravik.android.maptripapi.PoiSearch;
import de.velravik.android.maptripapi.Task;
import de.velravik.android.maptripapi.TaskListener;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.ApiError;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Searches the POIs of the map data set ({@link ShadowPoiCategory}) around a point: those of the
 * categories asked for (or their sub categories; all for none) within the distance, whose name
 * holds the name asked for, nearest first, each with its distance from the point; with them the
 * live and injected sources' POIs ({@link LivePois}), which alone are searched along the guided
 * route. A search without a position fails. Its end reaches the TaskListener on the GL thread a
 * moment later.
 */
@Implements(value = PoiSearch.class, isInAndroidSdk = false)
public class ShadowPoiSearch {

	/** How long a search takes. */
	private static final long SEARCH_MS = 100;

	@Implementation
	protected static Task<Iterable<Waypoint>> searchPoisAroundPointNative(Position position, int distInMeters,
			List<PoiCategory> categories, String name) {
		List<ShadowPoiCategory.Category> wanted = new ArrayList<ShadowPoiCategory.Category>();
		for (PoiCategory category : categories == null ? new ArrayList<PoiCategory>() : categories)
			wanted.add(HandleTable.of(category, ShadowPoiCategory.Category.class));
		Position center = ShadowProjection.internalCoordinatesToWGS84(position);
		List<ShadowWaypoint.State> found = new ArrayList<ShadowWaypoint.State>();
		if (center == null) // no position (e.g. no GPS fix yet)
			return finished(ApiError.WRONG_PARAM, found);
		synchronized (HandleTable.class) {
			for (ShadowWaypoint.State poi : ShadowPoiCategory.pois()) {
				Position at = ShadowProjection.internalCoordinatesToWGS84(poi.position);
				double distance = meters(center, at);
				boolean inCategory = wanted.isEmpty();
				for (ShadowPoiCategory.Category category : wanted)
					inCategory |= category != null && category.contains((ShadowPoiCategory.Category) poi.poiCategory);
				if (inCategory && distance <= distInMeters && (name == null
						|| poi.text.get("name").toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT)))) {
					ShadowWaypoint.State result = poi.copy();
					result.distance = distance;
					found.add(result);
				}
			}
		}
		found.addAll(LivePois.around(position, distInMeters, wanted, name));
		found.sort(Comparator.comparingDouble(poi -> poi.distance));
		for (int i = 0; i < found.size(); i++)
			found.get(i).iterationIndex = i;
		return finished(ApiError.OK, found);
	}

	/** A finished search; its end reaches the TaskListener on the GL thread, from a search thread. */
	private static Task<Iterable<Waypoint>> finished(ApiError result, List<ShadowWaypoint.State> found) {
		@SuppressWarnings("unchecked")
		Class<Iterable<Waypoint>> type = (Class<Iterable<Waypoint>>) ReflectionHelpers.loadClass(
				ShadowPoiSearch.class.getClassLoader(), "de.velravik.android.maptripapi.WaypointIterator");
		final Task<Iterable<Waypoint>> task = ShadowBaseTask.newTask(
				new ShadowBaseTask.State(result, "", new HandleTable.Cursor(found)), type);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// a search takes a moment, in which its caller has received the task
				try {
					Thread.sleep(SEARCH_MS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				ShadowNativeHelper.post(new Runnable() {
					@Override
					public void run() {
						TaskListener listener = ReflectionHelpers.getStaticField(PoiSearch.class, "taskListener");
						if (listener != null)
							listener.taskFinished(task);
					}
				});
			}
		}, "POI search").start();
		return task;
	}

	/** The app listens for POI events now: the live sources are connected ({@link ShadowPoiSource}). */
	@Implementation
	protected static void initPoiSearchCallbacks() {
		ShadowPoiSource.connect();
	}

	/** Live POIs ({@link LivePois}) along the guided route ahead; none without guidance. */
	@Implementation
	protected static Task<Iterable<Waypoint>> searchPoisAlongRouteNative(int distFromRouteInMeters,
			List<PoiCategory> categories, String name, double percentageOfRoute) {
		List<ShadowPoiCategory.Category> wanted = new ArrayList<ShadowPoiCategory.Category>();
		for (PoiCategory category : categories == null ? new ArrayList<PoiCategory>() : categories)
			wanted.add(HandleTable.of(category, ShadowPoiCategory.Category.class));
		List<Position> route = ShadowNavigation.routeAhead();
		List<ShadowWaypoint.State> found = route == null || route.size() < 2 ? new ArrayList<ShadowWaypoint.State>()
				: LivePois.alongRoute(route, distFromRouteInMeters, wanted, name, percentageOfRoute);
		found.sort(Comparator.comparingDouble(poi -> poi.distance));
		return finished(route == null ? ApiError.OPERATION_INVALID : ApiError.OK, found);
	}

	/** Great-circle distance in metres between two WGS84 positions. */
	private static double meters(Position a, Position b) {
		double dLat = Math.toRadians(b.getLatitude() - a.getLatitude());
		double dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a.getLatitude()))
				* Math.cos(Math.toRadians(b.getLatitude())) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}
}
