// Stand-in for the native engine's live POIs, POI warnings and look-ahead (libmaptripApi), behind
// maptripapi.PoiSearch and maptripapi.Navigation.
package de.velravik.stubs;

import de.velravik.android.api.Position;
import de.velravik.android.maptripapi.Api;
import de.velravik.android.maptripapi.ApiListener;
import de.velravik.android.maptripapi.NavigationListener;
import de.velravik.android.maptripapi.PoiSearch;
import de.velravik.android.maptripapi.PoiSearchListener;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.GeneralCallbackType;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The POIs of live categories ({@link ShadowPoiSource}), from the map services server, and of
 * data server data sets (held by their source): around a
 * point (GET &lt;server&gt;/pois?category=&amp;lat=&amp;lon=&amp;radius=) or along a route (POST of the
 * route's "lat,lon" lines with corridor=); the server answers a JSON array of POIs (id, lat, lon,
 * name, street, zip, city, attributes, xml); a POI's id is its attributes ID and ORIG_ID. At each
 * new position the POIs of every category with a warning distance that lie ahead (within
 * {@link #LOOK_AHEAD_METERS}, at most the warning distance beside the direction of travel) are
 * notified to the PoiSearchListener, the most probable path is followed and the traffic on the
 * route is looked at ({@link ShadowTraffic}). The look-ahead ({@link #ahead}) is the guided route
 * ahead or, without guidance, the most probable path.
 */
final class LivePois {

	static final double LOOK_AHEAD_METERS = 1500;

	private static Position lastPosition;
	private static List<Position> mostProbablePath;
	/** The road and direction of the most probable path. */
	private static String pathKey;

	private LivePois() {
	}

	/** The live and injected POIs of the categories (null entries ignored) within meters of position (internal). */
	static List<ShadowWaypoint.State> around(Position position, int meters, List<ShadowPoiCategory.Category> categories,
			String name) {
		List<ShadowWaypoint.State> found = new ArrayList<ShadowWaypoint.State>();
		if (position == null)
			return found;
		Position wgs = ShadowProjection.internalCoordinatesToWGS84(position);
		List<ShadowWaypoint.State> candidates = stored(categories, name);
		for (ShadowPoiCategory.Category category : live(categories))
			candidates.addAll(fetch(category, "&lat=" + wgs.getLatitude() + "&lon=" + wgs.getLongitude()
					+ "&radius=" + meters, null));
		for (ShadowWaypoint.State poi : candidates)
			if (matches(poi, name) && MapRoads.meters(position, poi.position) <= meters) {
				poi.distance = MapRoads.meters(position, poi.position);
				found.add(poi);
			}
		return found;
	}

	/** Copies of the POIs of the injected (data server data set) sources in the categories. */
	private static List<ShadowWaypoint.State> stored(List<ShadowPoiCategory.Category> categories, String name) {
		List<ShadowWaypoint.State> found = new ArrayList<ShadowWaypoint.State>();
		for (ShadowPoiCategory.Category category : categories.isEmpty() ? ShadowPoiSource.availableCategories() : categories) {
			ShadowPoiSource.Source source = category == null ? null : ShadowPoiSource.sourceOf(category);
			if (source != null && source.available)
				synchronized (HandleTable.class) {
					for (ShadowWaypoint.State poi : source.pois)
						if (poi.poiCategory == category && matches(poi, name))
							found.add(poi.copy());
				}
		}
		return found;
	}

	/**
	 * The live and injected POIs of the categories near the route (internal points from the
	 * current position on), as {@link #nearRoute} takes them.
	 */
	static List<ShadowWaypoint.State> alongRoute(List<Position> route, int metersFromRoute,
			List<ShadowPoiCategory.Category> categories, String name, double metersAlongRoute) {
		StringBuilder line = new StringBuilder();
		for (Position p : route) {
			Position wgs = ShadowProjection.internalCoordinatesToWGS84(p);
			line.append(wgs.getLatitude()).append(',').append(wgs.getLongitude()).append('\n');
		}
		List<ShadowWaypoint.State> candidates = stored(categories, name);
		for (ShadowPoiCategory.Category category : live(categories))
			for (ShadowWaypoint.State poi : fetch(category, "&corridor=" + metersFromRoute, line.toString()))
				if (matches(poi, name))
					candidates.add(poi);
		return nearRoute(route, candidates, metersFromRoute, metersAlongRoute);
	}

	/**
	 * The POIs within metersFromRoute of the route and at most metersAlongRoute along it (0: all),
	 * none before its first point; each carries its distance along the route and the attributes
	 * DIST_FROM_CURR_POS_ON_ROUTE (along the route), DIST_FROM_ROUTE and DIST_TO_DESTINATION (m).
	 */
	static List<ShadowWaypoint.State> nearRoute(List<Position> route, List<ShadowWaypoint.State> pois,
			int metersFromRoute, double metersAlongRoute) {
		List<ShadowWaypoint.State> found = new ArrayList<ShadowWaypoint.State>();
		double length = MapRoads.along(route)[route.size() - 1];
		Position start = route.get(0), next = route.get(1);
		for (ShadowWaypoint.State poi : pois) {
			MapRoads.Projected p = MapRoads.project(route, poi.position, 0);
			boolean before = p.segmentEnd == 1 && (poi.position.getXCoord() - start.getXCoord()) * (next.getXCoord()
					- start.getXCoord()) + (poi.position.getYCoord() - start.getYCoord()) * (next.getYCoord() - start.getYCoord()) < 0;
			if (before || p.distance > metersFromRoute || (metersAlongRoute > 0 && p.along > metersAlongRoute))
				continue;
			poi.distance = p.along;
			poi.userAttributes.put("DIST_FROM_CURR_POS_ON_ROUTE", String.valueOf(p.along));
			poi.userAttributes.put("DIST_FROM_ROUTE", String.valueOf(p.distance));
			poi.userAttributes.put("DIST_TO_DESTINATION", String.valueOf(length - p.along));
			found.add(poi);
		}
		return found;
	}

	/**
	 * A new current position (internal coordinates), heading in degrees (negative: unknown, then
	 * taken from the previous position): notifies the POIs ahead of the warned categories.
	 */
	static void positionChanged(Position position, double heading) {
		Position previous;
		synchronized (LivePois.class) {
			previous = lastPosition;
			lastPosition = position;
		}
		if (heading < 0 && previous != null && MapRoads.meters(previous, position) > 1)
			heading = MapRoads.bearing(previous, position);
		mostProbablePath(position, heading);
		ShadowTraffic.positionChanged();
		ShadowPoiSource.connect();
		PoiSearchListener listener = ReflectionHelpers.getStaticField(PoiSearch.class, "poisearchListener");
		if (heading < 0 || listener == null || ShadowPoiSource.server() == null)
			return;
		Position wgs = ShadowProjection.internalCoordinatesToWGS84(position);
		for (ShadowPoiCategory.Category category : ShadowPoiSource.availableCategories()) {
			int corridor;
			synchronized (HandleTable.class) {
				corridor = category.warningDistance;
			}
			if (corridor <= 0)
				continue;
			for (ShadowWaypoint.State poi : fetch(category, "&lat=" + wgs.getLatitude() + "&lon=" + wgs.getLongitude()
					+ "&radius=" + (int) LOOK_AHEAD_METERS, null)) {
				double meters = MapRoads.meters(position, poi.position);
				double angle = Math.toRadians(MapRoads.bearing(position, poi.position) - heading);
				double ahead = meters * Math.cos(angle), beside = Math.abs(meters * Math.sin(angle));
				if (ahead <= 0 || ahead > LOOK_AHEAD_METERS || beside > corridor)
					continue;
				poi.distance = ahead;
				listener.poiNotificationReceived(ReflectionHelpers.callConstructor(Waypoint.class,
						ClassParameter.from(int.class, HandleTable.add(poi))));
			}
		}
	}

	/** The guided route ahead, else (while the app uses it) the most probable path; null for none. */
	static List<Position> ahead() {
		List<Position> route = ShadowNavigation.routeAhead();
		if (route != null || !ShadowNavigation.getUseMostProbablePath())
			return route;
		synchronized (LivePois.class) {
			return mostProbablePath;
		}
	}

	/**
	 * The most probable path from a position: the road it lies on, onwards in the direction of
	 * travel (none off road or standing). When it turns onto another road or direction without
	 * guidance, the ApiListener hears NEW_MOST_PROBABLE_PATH. Without guidance (nor a follow-me
	 * route followed) the NavigationListener hears the way to the path's end (time at the road's
	 * speed, metres, metres) while the app uses it, else -1 for each.
	 */
	private static void mostProbablePath(Position position, double heading) {
		MapRoads.Road road = heading < 0 ? null : MapRoads.match(position);
		List<Position> path = null;
		String key = null;
		if (road != null) {
			MapRoads.Projected p = MapRoads.project(road.points, position, 0);
			double bearing = MapRoads.bearing(road.points.get(p.segmentEnd - 1), road.points.get(p.segmentEnd));
			boolean forward = Math.abs(((bearing - heading) % 360 + 540) % 360 - 180) <= 90;
			path = new ArrayList<Position>();
			path.add(position);
			for (int i = forward ? p.segmentEnd : p.segmentEnd - 1; forward ? i < road.points.size() : i >= 0; i += forward ? 1 : -1)
				path.add(road.points.get(i));
			key = road.name + (forward ? ">" : "<");
		}
		boolean changed;
		synchronized (LivePois.class) {
			mostProbablePath = path;
			changed = key != null && !key.equals(pathKey);
			pathKey = key;
		}
		ApiListener listener = ReflectionHelpers.getStaticField(Api.class, "apiListener");
		if (changed && listener != null && ShadowNavigation.getUseMostProbablePath() && ShadowNavigation.routeAhead() == null)
			listener.general(GeneralCallbackType.NEW_MOST_PROBABLE_PATH, "", 0);
		NavigationListener navigation = ShadowNavigation.listener();
		if (navigation == null || ShadowNavigation.routeAhead() != null || ShadowFollowMeRoute.following())
			return;
		double meters = path == null || !ShadowNavigation.getUseMostProbablePath() ? -1 : MapRoads.along(path)[path.size() - 1];
		navigation.destinationInfoReceived(meters < 0 ? -1 : meters / (road.speedLimitKmh / 3.6), meters, meters);
	}

	/** The categories that belong to an available live source. */
	private static List<ShadowPoiCategory.Category> live(List<ShadowPoiCategory.Category> categories) {
		List<ShadowPoiCategory.Category> live = new ArrayList<ShadowPoiCategory.Category>();
		for (ShadowPoiCategory.Category category : categories.isEmpty() ? ShadowPoiSource.availableCategories() : categories) {
			ShadowPoiSource.Source source = category == null ? null : ShadowPoiSource.sourceOf(category);
			if (source != null && source.live && source.available)
				live.add(category);
		}
		return live;
	}

	private static boolean matches(ShadowWaypoint.State poi, String name) {
		String poiName = poi.text.get("name");
		return name == null || name.isEmpty() || (poiName != null && poiName.toLowerCase().contains(name.toLowerCase()));
	}

	/** The POIs the server gives for a category and query (POST of body when not null). */
	private static List<ShadowWaypoint.State> fetch(ShadowPoiCategory.Category category, String query, String body) {
		List<ShadowWaypoint.State> pois = new ArrayList<ShadowWaypoint.State>();
		String server = ShadowPoiSource.server();
		if (server == null)
			return pois;
		byte[] answer = EngineHttp.request(server + "/pois?category=" + URLEncoder.encode(category.typeId, StandardCharsets.UTF_8)
				+ query, body == null ? null : body.getBytes(StandardCharsets.UTF_8));
		if (answer == null)
			return pois;
		try {
			JSONArray list = new JSONArray(new String(answer, StandardCharsets.UTF_8));
			for (int i = 0; i < list.length(); i++) {
				JSONObject o = list.getJSONObject(i);
				ShadowWaypoint.State poi = new ShadowWaypoint.State();
				poi.position = ShadowProjection.WGS84ToInternalCoordinates(
						Position.createWGS84Position(o.getDouble("lat"), o.getDouble("lon")));
				for (String part : new String[] { "name", "street", "zip", "city" })
					poi.text.put(part, o.optString(part, ""));
				JSONObject attributes = o.optJSONObject("attributes");
				if (attributes != null)
					for (Iterator<String> keys = attributes.keys(); keys.hasNext();) {
						String key = keys.next();
						poi.userAttributes.put(key, attributes.getString(key));
					}
				poi.userAttributes.put("ID", o.getString("id"));
				poi.userAttributes.put("ORIG_ID", o.getString("id"));
				poi.userAttributes.put("xml", o.optString("xml", ""));
				poi.poiCategory = category;
				pois.add(poi);
			}
		} catch (Exception e) {
			pois.clear();
		}
		return pois;
	}

	static synchronized void reset() {
		lastPosition = null;
		mostProbablePath = null;
		pathKey = null;
	}
}
