// Stand-in for the native engine's traffic events (libmaptripApi) in maptripapi.Traffic.
package de.velravik.stubs;

import de.velravik.android.api.Position;
import de.velravik.android.api.internal.IteratorImpl;
import de.velravik.android.maptripapi.Traffic;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.TrafficMode;
import de.velravik.android.maptripapi.enums.TrafficSortMode;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

/**
 * The traffic events of the map services server (GET &lt;server&gt;/traffic answers a JSON array:
 * id, street, from, to, description, lat, lon, endLat, endLon, length, speed, code), listed by
 * distance from the current position or by street; an event is on the route when its start or
 * end lies within {@link #ON_ROUTE_METERS} of the guided route ahead. Rerouting around an event
 * turns the guidance through a point {@link #DETOUR_METERS} beside it; ignored events count as
 * on no route.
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

	private static TrafficMode mode = TrafficMode.AUTO_REROUTING;
	private static final Set<String> ignored = new HashSet<String>();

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
		List<Position> route = ShadowNavigation.routeAhead();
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
		List<Position> route = ShadowNavigation.routeAhead();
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

	/** Turns the guidance through a point beside the event, on the left of its direction. */
	@Implementation
	protected ApiError rerouteNative() {
		Event event = state();
		if (event == null)
			return ApiError.INVALID_OBJECT;
		double dx = event.end.getXCoord() - event.start.getXCoord(), dy = event.end.getYCoord() - event.start.getYCoord();
		double length = Math.hypot(dx, dy);
		if (length == 0) {
			dx = 0;
			dy = length = 1;
		}
		double offset = DETOUR_METERS / MapRoads.scale(event.start);
		Position middle = MapRoads.between(event.start, event.end, 0.5);
		return ShadowNavigation.rerouteVia(new Position(middle.getXCoord() - dy / length * offset,
				middle.getYCoord() + dx / length * offset));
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
	}
}
