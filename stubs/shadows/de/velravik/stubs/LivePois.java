// Stand-in for the native engine's live POIs and POI warnings (libmaptripApi), behind
// maptripapi.PoiSearch.
package de.velravik.stubs;

import de.velravik.android.api.Position;
import de.velravik.android.maptripapi.PoiSearch;
import de.velravik.android.maptripapi.PoiSearchListener;
import de.velravik.android.maptripapi.Waypoint;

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
 * name, street, zip, city, attributes, xml); a POI's id is its attributes ID and ORIG_ID. At each new position the POIs of every category with
 * a warning distance that lie ahead (within {@link #LOOK_AHEAD_METERS}, at most the warning
 * distance beside the direction of travel) are notified to the PoiSearchListener.
 */
final class LivePois {

	static final double LOOK_AHEAD_METERS = 1500;

	private static Position lastPosition;

	private LivePois() {
	}

	/** The live POIs of the categories (null entries ignored) within meters of position (internal). */
	static List<ShadowWaypoint.State> around(Position position, int meters, List<ShadowPoiCategory.Category> categories,
			String name) {
		List<ShadowWaypoint.State> found = new ArrayList<ShadowWaypoint.State>();
		if (position == null)
			return found;
		Position wgs = ShadowProjection.internalCoordinatesToWGS84(position);
		for (ShadowPoiCategory.Category category : live(categories))
			for (ShadowWaypoint.State poi : fetch(category, "&lat=" + wgs.getLatitude() + "&lon=" + wgs.getLongitude()
					+ "&radius=" + meters, null))
				if (matches(poi, name)) {
					poi.distance = MapRoads.meters(position, poi.position);
					found.add(poi);
				}
		for (ShadowPoiCategory.Category category : categories.isEmpty() ? ShadowPoiSource.availableCategories() : categories) {
			ShadowPoiSource.Source source = category == null ? null : ShadowPoiSource.sourceOf(category);
			if (source != null && source.available)
				synchronized (HandleTable.class) {
					for (ShadowWaypoint.State poi : source.pois)
						if (poi.poiCategory == category && matches(poi, name) && MapRoads.meters(position, poi.position) <= meters) {
							ShadowWaypoint.State result = poi.copy();
							result.distance = MapRoads.meters(position, poi.position);
							found.add(result);
						}
				}
		}
		return found;
	}

	/**
	 * The live POIs of the categories within metersFromRoute of the route (internal points from
	 * the current position on) and at most metersAlongRoute along it (0: all); each carries its
	 * distance along the route and the attributes DIST_FROM_ROUTE and DIST_TO_DESTINATION (m).
	 */
	static List<ShadowWaypoint.State> alongRoute(List<Position> route, int metersFromRoute,
			List<ShadowPoiCategory.Category> categories, String name, double metersAlongRoute) {
		List<ShadowWaypoint.State> found = new ArrayList<ShadowWaypoint.State>();
		double length = MapRoads.along(route)[route.size() - 1];
		StringBuilder line = new StringBuilder();
		for (Position p : route) {
			Position wgs = ShadowProjection.internalCoordinatesToWGS84(p);
			line.append(wgs.getLatitude()).append(',').append(wgs.getLongitude()).append('\n');
		}
		for (ShadowPoiCategory.Category category : live(categories))
			for (ShadowWaypoint.State poi : fetch(category, "&corridor=" + metersFromRoute, line.toString())) {
				MapRoads.Projected p = MapRoads.project(route, poi.position, 0);
				if (!matches(poi, name) || p.distance > metersFromRoute || (metersAlongRoute > 0 && p.along > metersAlongRoute))
					continue;
				poi.distance = p.along;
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
	}
}
