// Stand-in for the native engine's traffic events (libmaptripApi) in maptripapi.Traffic.
package de.velravik.stubs;

import de.velravik.android.api.Position;
import de.velravik.android.api.internal.IteratorImpl;
import de.velravik.android.maptripapi.Navigation;
import de.velravik.android.maptripapi.NavigationListener;
import de.velravik.android.maptripapi.RouteComparison;
import de.velravik.android.maptripapi.Traffic;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.TrafficLayer;
import de.velravik.android.maptripapi.enums.TrafficMode;
import de.velravik.android.maptripapi.enums.TrafficSortMode;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

/**
 * The traffic events of the map services server (GET &lt;server&gt;/traffic answers a JSON array:
 * id, street, from, to, description, lat, lon, endLat, endLon, length, speed, code), listed by
 * distance from the current position or by street; an event is on the route when its start or
 * end lies within {@link #ON_ROUTE_METERS} of the guided route (or most probable path) ahead.
 * Rerouting around an event turns the guidance through a point {@link #DETOUR_METERS} beside it;
 * ignored events count as on no route. In automatic mode the guidance proposes such a route
 * around each event on the route once, when it is faster ({@link ShadowRouteComparison}). The
 * route ahead is handed out as route elements carrying the events' speeds (for the flow bar).
 * Event codes are described from the data set's TMC event list (mapset/data/traffic/
 * tmc_events.txt). Keeps which map layers are visible.
 */
@Implements(value = Traffic.class, isInAndroidSdk = false)
public class ShadowTraffic {

	static final double ON_ROUTE_METERS = 50;
	static final double DETOUR_METERS = 600;

	/** An event's state. */
	static final class Event {
		String id, street, from, to, description;
		Position start, end;
		int length, speed, code;
	}

	/** The TMC event list, relative to the data directory. */
	static final String TMC_EVENTS = "mapset/data/traffic/tmc_events.txt";

	private static TrafficMode mode = TrafficMode.AUTO_REROUTING;
	private static final Set<String> ignored = new HashSet<String>();
	/** The events a route around has been proposed for. */
	private static final Set<String> proposed = new HashSet<String>();
	private static final Set<String> visibleLayers = new HashSet<String>();

	@RealObject
	private Traffic realTraffic;

	@Implementation
	protected static synchronized ApiError setHandlingModeNative(TrafficMode handlingMode) {
		mode = handlingMode;
		return ApiError.OK;
	}

	@Implementation
	protected static synchronized TrafficMode getHandlingModeNative() {
		return mode;
	}

	@Implementation
	protected static Iterable<Traffic> getEventsIteratorNative(TrafficSortMode sortMode, boolean onlyInRoute) {
		List<Event> events = new ArrayList<Event>();
		List<Position> route = LivePois.ahead();
		for (Event event : events())
			if (!onlyInRoute || isOnRoute(event, route))
				events.add(event);
		if (sortMode == TrafficSortMode.ALPHA) {
			events.sort(Comparator.comparing(e -> e.street));
		} else {
			Waypoint here = Waypoint.createCurrentGPSPosWaypoint();
			final Position position = here == null ? null : here.getPosition();
			if (position != null)
				events.sort(Comparator.comparingDouble(e -> MapRoads.meters(position, e.start)));
		}
		return new IteratorImpl<Traffic>(HandleTable.iterator(events), Traffic.class);
	}

	@Implementation
	protected static boolean isTrafficOnRouteNative(int meters) {
		List<Position> route = LivePois.ahead();
		for (Event event : events())
			if (isOnRoute(event, route) && MapRoads.project(route, event.start, 0).along <= meters)
				return true;
		return false;
	}

	@Implementation
	protected static synchronized ApiError ignoreAllNative() {
		for (Event event : events())
			ignored.add(event.id);
		return ApiError.OK;
	}

	/** Turns the guidance through a point beside the event. */
	@Implementation
	protected ApiError rerouteNative() {
		Event event = state();
		return event == null ? ApiError.INVALID_OBJECT : ShadowNavigation.rerouteVia(detour(event));
	}

	/** The point {@link #DETOUR_METERS} beside the middle of an event, on the left of its direction. */
	static Position detour(Event event) {
		double dx = event.end.getXCoord() - event.start.getXCoord(), dy = event.end.getYCoord() - event.start.getYCoord();
		double length = Math.hypot(dx, dy);
		if (length == 0) {
			dx = 0;
			dy = length = 1;
		}
		double offset = DETOUR_METERS / MapRoads.scale(event.start);
		Position middle = MapRoads.between(event.start, event.end, 0.5);
		return new Position(middle.getXCoord() - dy / length * offset, middle.getYCoord() + dx / length * offset);
	}

	/**
	 * A new position during guidance: in automatic mode, each event newly on the route ahead gets
	 * a proposal of the route around it (NavigationListener.routeUpdate) when that is faster.
	 */
	static void positionChanged() {
		List<Position> route = ShadowNavigation.routeAhead();
		NavigationListener listener = ReflectionHelpers.getStaticField(Navigation.class, "navigationListener");
		if (route == null || route.size() < 2 || listener == null || getHandlingModeNative() != TrafficMode.AUTO_REROUTING)
			return;
		for (Event event : events()) {
			synchronized (ShadowTraffic.class) {
				if (!isOnRoute(event, route) || !proposed.add(event.id))
					continue;
			}
			ShadowRouteComparison.Comparison comparison = compare(route, event);
			if (comparison.newTime < comparison.oldTime)
				listener.routeUpdate(ShadowRouteComparison.wrap(comparison));
		}
	}

	/**
	 * The route ahead and the route around an event, both straight lines at the route speed; the
	 * event's stretch of the route is driven at its speed (at least walking pace).
	 */
	private static ShadowRouteComparison.Comparison compare(List<Position> route, Event event) {
		ShadowRouteComparison.Comparison comparison = new ShadowRouteComparison.Comparison();
		double speed = ShadowNavigation.ROUTE_SPEED_KMH / 3.6, jamSpeed = Math.max(event.speed, 5) / 3.6;
		double length = MapRoads.along(route)[route.size() - 1];
		double jam = Math.abs(MapRoads.project(route, event.end, 0).along - MapRoads.project(route, event.start, 0).along);
		comparison.via = detour(event);
		comparison.updated = new ArrayList<Position>(route);
		comparison.updated.add(1, comparison.via);
		comparison.oldLength = (int) Math.round(length);
		comparison.oldTime = (int) Math.round((length - jam) / speed + jam / jamSpeed);
		comparison.newLength = (int) Math.round(MapRoads.along(comparison.updated)[comparison.updated.size() - 1]);
		comparison.newTime = (int) Math.round(comparison.newLength / speed);
		return comparison;
	}

	/**
	 * The route ahead (internal points, null for none) as route elements: a polygon for each
	 * stretch of one road and one traffic situation, with the attributes LENGTH and
	 * LENGTH_TO_DESTINATION (m), AVGSPEED (the road's speed), SPEED (an event's speed on its
	 * stretch, else the road's), SPEED_RS (the road's speed limit; km/h) and TYPE (no road class).
	 */
	static List<Object> routeElements(List<Position> route) {
		List<Object> elements = new ArrayList<Object>();
		if (route == null || route.size() < 2)
			return elements;
		double[] along = MapRoads.along(route);
		TreeSet<Double> cuts = new TreeSet<Double>();
		for (double at : along)
			cuts.add(at);
		List<double[]> jams = new ArrayList<double[]>();
		for (Event event : events())
			if (isOnRoute(event, route)) {
				double a = MapRoads.project(route, event.start, 0).along, b = MapRoads.project(route, event.end, 0).along;
				jams.add(new double[] { Math.min(a, b), Math.max(a, b), event.speed });
				cuts.add(a);
				cuts.add(b);
			}
		double from = 0;
		for (double to : cuts) {
			if (to <= from)
				continue;
			MapRoads.Road road = MapRoads.match(MapRoads.pointAt(route, (from + to) / 2));
			double roadSpeed = road == null ? ShadowNavigation.ROUTE_SPEED_KMH : road.speedLimitKmh, speed = roadSpeed;
			for (double[] jam : jams)
				if (jam[0] <= from && to <= jam[1] && jam[2] > 0)
					speed = Math.min(speed, jam[2]);
			ShadowPolygon.Element element = new ShadowPolygon.Element(
					ShadowPolygon.of(Arrays.asList(MapRoads.pointAt(route, from), MapRoads.pointAt(route, to))));
			element.attributes.put("LENGTH", String.valueOf(to - from));
			element.attributes.put("LENGTH_TO_DESTINATION", String.valueOf(along[along.length - 1] - to));
			element.attributes.put("AVGSPEED", String.valueOf((int) roadSpeed));
			element.attributes.put("SPEED", String.valueOf((int) speed));
			element.attributes.put("SPEED_RS", road == null ? "" : String.valueOf((int) road.speedLimitKmh));
			element.attributes.put("TYPE", "");
			elements.add(element);
			from = to;
		}
		return elements;
	}

	/** The texts of the event codes given (0: none) from the TMC event list, then the length. */
	@Implementation
	protected static String getEventDescriptionForEventCodeNative(int event1, int event2, int event3, int event4,
			int event5, int length) {
		Map<String, String> texts = new HashMap<String, String>();
		File file = ShadowApi.dataFile(TMC_EVENTS);
		try {
			for (String line : file == null ? new ArrayList<String>() : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				String[] f = line.split(";", 2);
				if (!line.startsWith("#") && f.length == 2)
					texts.put(f[0].trim(), f[1].trim());
			}
		} catch (IOException e) {
			texts.clear();
		}
		List<String> parts = new ArrayList<String>();
		for (int code : new int[] { event1, event2, event3, event4, event5 })
			if (code != 0 && texts.containsKey(String.valueOf(code)))
				parts.add(texts.get(String.valueOf(code)));
		if (length > 0)
			parts.add(length >= 1000 ? String.format(Locale.ROOT, "%.1f km", length / 1000.0) : length + " m");
		return String.join(", ", parts);
	}

	static synchronized ApiError showLayer(String name, boolean visible) {
		if (visible)
			visibleLayers.add(name);
		else
			visibleLayers.remove(name);
		return ApiError.OK;
	}

	static synchronized boolean isLayerShown(String name) {
		return visibleLayers.contains(name);
	}

	/** The map shows traffic (the viewer draws nothing). */
	static ApiError showTrafficInfo(TrafficLayer layer) {
		return layer == null ? ApiError.WRONG_PARAM : ApiError.OK;
	}

	/** The map shows or hides a comparison (the viewer draws nothing). */
	static ApiError showComparison(RouteComparison comparison) {
		return HandleTable.of(comparison, ShadowRouteComparison.Comparison.class) == null ? ApiError.INVALID_OBJECT : ApiError.OK;
	}

	private static synchronized boolean isOnRoute(Event event, List<Position> route) {
		if (route == null || route.size() < 2 || ignored.contains(event.id))
			return false;
		return MapRoads.project(route, event.start, 0).distance <= ON_ROUTE_METERS
				|| MapRoads.project(route, event.end, 0).distance <= ON_ROUTE_METERS;
	}

	/** The events the server reports now (none without it). */
	private static List<Event> events() {
		List<Event> events = new ArrayList<Event>();
		String server = ShadowPoiSource.server();
		byte[] answer = server == null ? null : EngineHttp.request(server + "/traffic", null);
		if (answer == null)
			return events;
		try {
			JSONArray list = new JSONArray(new String(answer, StandardCharsets.UTF_8));
			for (int i = 0; i < list.length(); i++) {
				JSONObject o = list.getJSONObject(i);
				Event event = new Event();
				event.id = o.getString("id");
				event.street = o.optString("street", "");
				event.from = o.optString("from", "");
				event.to = o.optString("to", "");
				event.description = o.optString("description", "");
				event.start = ShadowProjection.WGS84ToInternalCoordinates(
						Position.createWGS84Position(o.getDouble("lat"), o.getDouble("lon")));
				event.end = ShadowProjection.WGS84ToInternalCoordinates(
						Position.createWGS84Position(o.getDouble("endLat"), o.getDouble("endLon")));
				event.length = o.optInt("length");
				event.speed = o.optInt("speed");
				event.code = o.optInt("code");
				events.add(event);
			}
		} catch (Exception e) {
			events.clear();
		}
		return events;
	}

	private Event state() {
		return HandleTable.of(realTraffic, Event.class);
	}

	private Event event() {
		Event event = state();
		return event == null ? new Event() : event;
	}

	@Implementation
	protected long getTrafficId() {
		return event().id == null ? 0 : event().id.hashCode();
	}

	@Implementation
	protected String getStreetName() {
		return event().street == null ? "" : event().street;
	}

	@Implementation
	protected String getDirectionFrom() {
		return event().from == null ? "" : event().from;
	}

	@Implementation
	protected String getDirectionTo() {
		return event().to == null ? "" : event().to;
	}

	/** The places of the event's start and end: the places of its direction. */
	@Implementation
	protected String getStartLocation() {
		return getDirectionFrom();
	}

	@Implementation
	protected String getEndLocation() {
		return getDirectionTo();
	}

	@Implementation
	protected Position getStartPosition() {
		return event().start;
	}

	@Implementation
	protected Position getEndPosition() {
		return event().end;
	}

	@Implementation
	protected int getLength() {
		return event().length;
	}

	@Implementation
	protected int getSpeed() {
		return event().speed;
	}

	@Implementation
	protected long getUpdateClasses() {
		return 0;
	}

	@Implementation
	protected String getEventDescription() {
		return event().description == null ? "" : event().description;
	}

	/** The event's TMC code (index 0; it has no further ones). */
	@Implementation
	protected int getEvent(int index) {
		return index == 0 ? event().code : 0;
	}

	@Resetter
	public static synchronized void reset() {
		mode = TrafficMode.AUTO_REROUTING;
		ignored.clear();
		proposed.clear();
		visibleLayers.clear();
	}
}
