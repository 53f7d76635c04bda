// Stand-in for the native engine's routing and route guidance (libmaptripApi) in maptripapi.Navigation.
package de.velravik.stubs;

import de.velravik.android.api.Position;
import de.velravik.android.api.internal.IteratorImpl;
import de.velravik.android.api.internal.NativeHelper;
import de.velravik.android.maptripapi.Api;
import de.velravik.android.maptripapi.ApiListener;
import de.velravik.android.maptripapi.Itinerary;
import de.velravik.android.maptripapi.Navigation;
import de.velravik.android.maptripapi.NavigationListener;
import de.velravik.android.maptripapi.Polygon;
import de.velravik.android.maptripapi.Task;
import de.velravik.android.maptripapi.TaskListener;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.ComputationSite;
import de.velravik.android.maptripapi.enums.CrosswayStreetType;
import de.velravik.android.maptripapi.enums.GeneralCallbackType;
import de.velravik.android.maptripapi.enums.LezGermanVignetteType;
import de.velravik.android.maptripapi.enums.NavRouteStatistic;
import de.velravik.android.maptripapi.enums.RoutingMode;
import de.velravik.android.maptripapi.enums.RoutingType;
import de.velravik.android.maptripapi.enums.WptOption;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

/**
 * Routes are the straight lines between the itinerary's waypoints (no road graph), the current
 * position's waypoint at the last fix (a route with it is calculated once the first fix has come),
 * driven at the speed limit of the road under way or {@link #ROUTE_SPEED_KMH} off the road list;
 * into a waypoint of a route file routed as a
 * reference route the route follows the file's points. A waypoint with a via radius is a turn,
 * every other one a stop. Guidance follows the positions (GPS fixes,
 * or in simulation its own ones every {@link #TICK_MS} at the route speed times the simulation
 * factor): at each it reports the next manoeuvre and the way to the next stop, announces a
 * manoeuvre once within 500 m and 100 m and each stop on reaching it, and reports each stop
 * reached; the last one ends the guidance. Off the route it does not reroute. A stretch blocked
 * ahead is driven around as a traffic event is ({@link ShadowTraffic}). A route past a truck restriction that the active vehicle profile
 * exceeds is calculated with a warning ({@link ShadowVehicleProfile}). A route calculation ends {@link #CALCULATION_MS} after it was asked for (through the
 * engine's timers, NativeHelper.registerTimer); callbacks run on the GL thread. With blue-light
 * routing a guidance reports entering its destination's unlocked area; a getaway route leads as
 * far as its time allows (northwards); an OpenLR line location becomes an itinerary ({@link OpenLr}).
 */
@Implements(value = Navigation.class, isInAndroidSdk = false)
public class ShadowNavigation {

	/**
	 * Navigation handles map to State records in HandleTable, and calculating a route fills a
	 * State's points, their waypoint indexes and the distances along them. Starting guidance makes
	 * that State the single static active one, so only one guidance runs at a time, and a new
	 * start first ends the previous one. Each new position, whether a GPS fix or a simulation
	 * step, goes through positionChanged: it first runs the route calculations parked until the
	 * first fix, then advances progress and nextPoint and reports to the NavigationListener, which
	 * is read by reflection from Navigation. Deferred reports wait in events under the id of their
	 * timer and run when timerTimeout is called with that id. The Robolectric resetter clears all
	 * of this static state between tests.
	 */
	static final double ROUTE_SPEED_KMH = 50;
	static final int TICK_MS = 200;
	/** A stop counts as reached this close. */
	static final double ARRIVAL_METERS = 20;
	private static final double[] ANNOUNCE_METERS = { 500, 100 };
	private static final int SIMULATION_TIMER = 7001;
	/** How long a route calculation takes; its end is reported then. */
	private static final int CALCULATION_MS = 100;
	/** The engine's pending events, by the id of the timer that runs them. */
	private static final Map<Integer, Runnable> events = new HashMap<Integer, Runnable>();
	private static int nextEvent = SIMULATION_TIMER + 1;
	/** The route calculations that wait for the first GPS fix. */
	private static final List<Runnable> waitingForFix = new ArrayList<Runnable>();

	/** A navigation: its itinerary and the route last calculated for it. */
	static final class State {
		ShadowItinerary.State itinerary = new ShadowItinerary.State();
		TaskListener taskListener;
		/** Route points, one per waypoint (reached ones left out), and the waypoints' indexes (-1 for a reference route's point). */
		List<Position> points;
		List<Integer> waypoints;
		double[] along;
	}

	@RealObject
	private Navigation realNavigation;

	/** The guidance running: its navigation, progress and what was reported. */
	private static State active;
	private static boolean simulating;
	private static Object timer;
	private static double progress;
	private static int nextPoint;
	private static int announced;
	/** The turns around the stretches blocked ahead. */
	private static final List<ShadowWaypoint.State> blocks = new ArrayList<ShadowWaypoint.State>();
	private static String roadName;
	private static double speedLimit = -1;

	@Implementation
	protected static int createNavigation() {
		return HandleTable.add(new State());
	}

	private State state() {
		State state = HandleTable.of(realNavigation, State.class);
		return state == null ? new State() : state;
	}

	@Implementation
	protected ApiError setItinerary(Itinerary it) {
		ShadowItinerary.State itinerary = HandleTable.of(it, ShadowItinerary.State.class);
		if (itinerary == null)
			return ApiError.INVALID_OBJECT;
		synchronized (HandleTable.class) {
			state().itinerary = itinerary.copy();
			state().points = null;
		}
		return ApiError.OK;
	}

	@Implementation
	protected Itinerary getItinerary() {
		return ShadowItinerary.wrap(state().itinerary);
	}

	@Implementation
	protected void initTaskCallbacks(TaskListener listener) {
		state().taskListener = listener;
	}

	static NavigationListener listener() {
		return ReflectionHelpers.getStaticField(Navigation.class, "navigationListener");
	}

	/** The route through the unreached waypoints ({@link #calculateOnFix}). */
	@Implementation
	protected Task<Void> calculateRouteNative() {
		return calculateOnFix(state(), false);
	}

	/**
	 * Calculates the route (a getaway route's destination placed first), its end reported to the
	 * task listener a little later; a route with the current position's waypoint is calculated
	 * once the first GPS fix has come.
	 */
	private static Task<Void> calculateOnFix(final State state, final boolean getaway) {
		final ShadowBaseTask.State outcome = new ShadowBaseTask.State();
		final Task<Void> task = ShadowBaseTask.newTask(outcome, Void.class);
		Runnable calculation = new Runnable() {
			@Override
			public void run() {
				if (getaway)
					placeGetawayDestination(state);
				ApiError result = calculate(state);
				outcome.finish(result, result == ApiError.OK ? "" : "no route: " + result, null);
				later(new Runnable() {
					@Override
					public void run() {
						if (state.taskListener != null)
							state.taskListener.taskFinished(task);
					}
				});
			}
		};
		synchronized (ShadowNavigation.class) {
			if (ShadowWaypoint.getCurrentGpsPosition() == null && startsAtGps(state)) {
				waitingForFix.add(calculation);
				return task;
			}
		}
		calculation.run();
		return task;
	}

	private static boolean startsAtGps(State state) {
		synchronized (HandleTable.class) {
			for (ShadowWaypoint.State w : state.itinerary.waypoints)
				if (w.options.contains(WptOption.GPS_POSITION))
					return true;
		}
		return false;
	}

	private static ApiError calculate(State state) {
		List<Position> points = new ArrayList<Position>();
		List<Integer> waypoints = new ArrayList<Integer>();
		Position fix = isActive(state) ? null : ShadowWaypoint.getCurrentGpsPosition(); // a guidance keeps its start
		synchronized (HandleTable.class) {
			List<ShadowWaypoint.State> list = state.itinerary.waypoints;
			for (int i = 0; i < list.size(); i++) {
				ShadowWaypoint.State w = list.get(i);
				if (i > 0 && (w.options.contains(WptOption.IS_REACHED) || w.options.contains(WptOption.IS_IGNORED)))
					continue;
				Position at = w.options.contains(WptOption.GPS_POSITION) && fix != null ? fix : w.position;
				if (at == null)
					return ApiError.ROUTING;
				if (!points.isEmpty() && w.initialRoutingMode == RoutingMode.REFERENCE_ROUTE && w.track != null)
					followTrack(w.track, points, waypoints);
				points.add(at);
				waypoints.add(i);
			}
		}
		if (points.size() < 2)
			return ApiError.ROUTING;
		state.points = points;
		state.waypoints = waypoints;
		state.along = MapRoads.along(points);
		return ShadowVehicleProfile.violatedBy(points) ? ApiError.WARNING_ROUTE_TRUCKATT_VIOLATED : ApiError.OK;
	}

	/** A reference route's way into its waypoint: the file's points after the one nearest to where the route is. */
	private static void followTrack(List<Position> track, List<Position> points, List<Integer> waypoints) {
		Position from = points.get(points.size() - 1);
		int nearest = 0;
		for (int k = 1; k < track.size(); k++)
			if (MapRoads.meters(track.get(k), from) < MapRoads.meters(track.get(nearest), from))
				nearest = k;
		for (int k = nearest + 1; k < track.size() - 1; k++) {
			points.add(track.get(k));
			waypoints.add(-1);
		}
	}

	/** Runs job on the GL thread a little later, as the engine reports the end of its work. */
	private static void later(Runnable job) {
		int id;
		synchronized (events) {
			id = nextEvent++;
			events.put(id, job);
		}
		NativeHelper.registerTimer(CALCULATION_MS, 0, id, "navigation event");
	}

	private static boolean isStop(State state, int point) {
		int index = state.waypoints.get(point);
		synchronized (HandleTable.class) {
			return index >= 0 && state.itinerary.waypoints.get(index).viaPointRadius <= 0;
		}
	}

	@Implementation
	protected ApiError startNavigationNative() {
		return start(state(), false);
	}

	@Implementation
	protected ApiError startSimulatedNavigationNative() {
		return start(state(), true);
	}

	private static ApiError start(State state, boolean simulate) {
		if (state.points == null)
			return ApiError.NO_ROUTE;
		stopGuidance();
		ShadowHistory.recordDestination(state.itinerary); // the engine keeps its recent destinations
		synchronized (ShadowNavigation.class) {
			active = state;
			simulating = simulate;
			progress = 0;
			nextPoint = 1;
			announced = 0;
			blocks.clear();
		}
		later(new Runnable() {
			@Override
			public void run() {
				NavigationListener listener = listener();
				if (listener != null)
					listener.navigationStarted();
				Position current = ShadowWaypoint.getCurrentGpsPosition();
				if (isSimulating())
					simulationStep(0);
				else if (current != null)
					positionChanged(current);
			}
		});
		if (simulate)
			timer = NativeHelper.registerTimer(TICK_MS, 1, SIMULATION_TIMER, "simulation");
		return ApiError.OK;
	}

	@Implementation
	protected static ApiError stopNavigationNative() {
		stopGuidance();
		return ApiError.OK;
	}

	@Implementation
	protected static ApiError stopSimulatedNavigationNative() {
		stopGuidance();
		return ApiError.OK;
	}

	private static synchronized void stopGuidance() {
		if (timer != null)
			ReflectionHelpers.callInstanceMethod(timer, "abort");
		timer = null;
		active = null;
		simulating = false;
	}

	private static synchronized boolean isActive(State state) {
		return state == active;
	}

	static synchronized boolean isSimulating() {
		return active != null && simulating;
	}

	/** One of the engine's timers ran out (on the GL thread): a simulation tick or a pending event. */
	static boolean timerTimeout(int id) {
		if (id == SIMULATION_TIMER) {
			simulationStep(TICK_MS / 1000.0);
			return true;
		}
		Runnable event;
		synchronized (events) {
			event = events.remove(id);
		}
		if (event != null)
			event.run();
		return event != null;
	}

	private static void simulationStep(double seconds) {
		State state;
		double at;
		synchronized (ShadowNavigation.class) {
			state = active;
			if (state == null || !simulating)
				return;
			at = progress;
		}
		Position here = MapRoads.pointAt(state.points, at);
		double speedKmh = routeSpeedKmh(here);
		at = Math.min(at + speedKmh / 3.6 * ShadowGps.getSimulationSpeed() * seconds, state.along[state.along.length - 1]);
		Position next = MapRoads.pointAt(state.points, at);
		MapRoads.Projected p = MapRoads.project(state.points, next, 0);
		Position wgs = ShadowProjection.internalCoordinatesToWGS84(next);
		ShadowGps.position(wgs.getLatitude(), wgs.getLongitude(), 0, speedKmh,
				MapRoads.bearing(state.points.get(p.segmentEnd - 1), state.points.get(p.segmentEnd)), 5,
				System.currentTimeMillis());
	}

	private static double routeSpeedKmh(Position position) {
		MapRoads.Road road = MapRoads.match(position);
		return road == null ? ROUTE_SPEED_KMH : road.speedLimitKmh;
	}

	/**
	 * A new current position: map matching (street name and speed limit, reported when they
	 * change, and the street while no guidance runs), then the guidance.
	 */
	static void positionChanged(Position position) {
		List<Runnable> calculations;
		synchronized (ShadowNavigation.class) {
			calculations = new ArrayList<Runnable>(waitingForFix);
			waitingForFix.clear();
		}
		for (Runnable calculation : calculations)
			calculation.run();
		NavigationListener listener = listener();
		MapRoads.Road road = MapRoads.match(position);
		String name = road == null ? "" : road.name;
		double limit = road == null ? 0 : road.speedLimitKmh;
		boolean newRoad, newLimit;
		State state;
		synchronized (ShadowNavigation.class) {
			newRoad = !name.equals(roadName);
			newLimit = limit != speedLimit;
			roadName = name;
			speedLimit = limit;
			state = active;
		}
		if (listener == null)
			return;
		if (newLimit)
			listener.speedLimitReceived(limit);
		if (state == null) {
			if (newRoad)
				listener.crossingInfoReceived(name, "", "", CrosswayStreetType.NO_STREET_TYPE, -1);
			return;
		}
		guide(state, position, road, listener);
		enterUnlockedArea(state, position);
	}

	private static void guide(State state, Position position, MapRoads.Road road, NavigationListener listener) {
		int last = state.points.size() - 1;
		List<Integer> reached = new ArrayList<Integer>();
		int point, level;
		double at;
		synchronized (ShadowNavigation.class) {
			MapRoads.Projected p = MapRoads.project(state.points, position, nextPoint);
			progress = Math.max(progress, p.along);
			while (nextPoint <= last && progress >= state.along[nextPoint] - ARRIVAL_METERS) {
				if (isStop(state, nextPoint))
					reached.add(nextPoint);
				nextPoint++;
				announced = 0;
			}
			point = nextPoint;
			at = progress;
			level = announced;
		}
		for (int r : reached) {
			int index = state.waypoints.get(r);
			synchronized (HandleTable.class) {
				state.itinerary.waypoints.get(index).options.add(WptOption.IS_REACHED);
				for (ShadowWaypoint.State via : state.itinerary.waypoints.subList(0, index))
					if (via.viaPointRadius > 0)
						via.options.add(WptOption.IS_REACHED);
			}
			listener.beforeAdviceStarts("", "", r == last ? "You have reached your destination"
					: "You have reached your stopover");
			if (r == last)
				stopGuidance();
			listener.destinationReached(index);
		}
		if (point > last)
			return;
		int stop = point;
		while (!isStop(state, stop))
			stop++;
		double toManeuver = state.along[point] - at, toStop = state.along[stop] - at;
		String picto = maneuver(state, point);
		String nextRoad = nextStreet(state, point);
		listener.crossingInfoReceived(road == null ? "" : road.name, nextRoad, picto, point == stop ? CrosswayStreetType.REACHED_DESTINATION
				: CrosswayStreetType.OTHER_ROADS, toManeuver);
		double speed = (road == null ? ROUTE_SPEED_KMH : road.speedLimitKmh) / 3.6;
		listener.destinationInfoReceived(toStop / speed, toStop, state.along[last] - at);
		int due = announcements(toManeuver);
		if (due > level) {
			synchronized (ShadowNavigation.class) {
				announced = due;
			}
			advise(listener, toManeuver, picto, nextRoad);
		}
	}

	/** How many of the announcement distances ({@link #ANNOUNCE_METERS}) the way to a manoeuvre is within. */
	static int announcements(double toManeuver) {
		int due = 0;
		while (due < ANNOUNCE_METERS.length && toManeuver <= ANNOUNCE_METERS[due])
			due++;
		return due;
	}

	/** Announces the manoeuvre of the pictogram this far ahead, onto the street after it (a stop's: none). */
	static void advise(NavigationListener listener, double toManeuver, String picto, String nextRoad) {
		String onto = nextRoad.isEmpty() || picto.equals("reacheddestination") ? "" : " onto " + nextRoad;
		listener.beforeAdviceStarts("", nextRoad, String.format("In %s, %s%s",
				ShadowSound.distance(toManeuver), phrase(picto), onto));
	}

	/** The pictogram of the manoeuvre at a route point: the turn a via point makes, the flag of a stop. */
	private static String maneuver(State state, int point) {
		return isStop(state, point) ? "reacheddestination" : turn(state.points, point);
	}

	/** The pictogram of the turn a line makes at one of its inner points. */
	static String turn(List<Position> points, int point) {
		double in = MapRoads.bearing(points.get(point - 1), points.get(point));
		double out = MapRoads.bearing(points.get(point), points.get(point + 1));
		double turn = ((out - in) % 360 + 540) % 360 - 180;
		double a = Math.abs(turn);
		String side = turn > 0 ? "r" : "l";
		return a < 20 ? "straight" : a < 60 ? "turn" + side + "soft" : a < 135 ? "turn" + side
				: a < 170 ? "turn" + side + "sharp" : "uturn";
	}

	private static String phrase(String picto) {
		if (picto.equals("reacheddestination"))
			return "you reach your destination";
		if (picto.equals("straight"))
			return "go straight on";
		if (picto.equals("uturn"))
			return "make a U-turn";
		return (picto.endsWith("soft") ? "bear " : "turn ") + (picto.startsWith("turnr") ? "right" : "left");
	}

	/** The street after a route point: the road a little beyond it, else the stop's own street. */
	private static String nextStreet(State state, int point) {
		if (point < state.points.size() - 1) {
			MapRoads.Road road = MapRoads.match(MapRoads.between(state.points.get(point), state.points.get(point + 1),
					Math.min(1, 20 / Math.max(1, state.along[point + 1] - state.along[point]))));
			if (road != null)
				return road.name;
		}
		if (state.waypoints.get(point) < 0)
			return "";
		synchronized (HandleTable.class) {
			ShadowWaypoint.State w = state.itinerary.waypoints.get(state.waypoints.get(point));
			String street = w.text.get("street");
			return street != null && !street.isEmpty() ? street : w.text.get("name") == null ? "" : w.text.get("name");
		}
	}

	@Implementation
	protected int getRouteStatisticNative(NavRouteStatistic item, int firstStop, int lastStop) {
		State state = state();
		if (state.points == null)
			return -1;
		List<Integer> stops = new ArrayList<Integer>();
		for (int i = 0; i < state.points.size(); i++)
			if (i == 0 || isStop(state, i))
				stops.add(i);
		if (firstStop < 0 || lastStop >= stops.size() || firstStop > lastStop)
			return -1;
		double meters = state.along[stops.get(lastStop)] - state.along[stops.get(firstStop)];
		switch (item) {
		case ROUTE_LENGTH_METERS:
			return (int) Math.round(meters);
		case DRIVE_TIME_SECONDS:
			return (int) Math.round(meters / (routeSpeedKmh(state.points.get(stops.get(firstStop))) / 3.6));
		case OFFBOARD_BOOL:
			return 0;
		default:
			return -1;
		}
	}

	/**
	 * Blocks the given metres ahead on the guided route, which then goes around them as around a
	 * traffic event ({@link ShadowTraffic#detour}); longer than what is left is out of range.
	 */
	@Implementation
	protected static ApiError blockRouteAheadNative(int meters) {
		synchronized (ShadowNavigation.class) {
			if (active == null)
				return ApiError.OPERATION_INVALID;
			if (meters <= 0 || meters > active.along[active.along.length - 1] - progress)
				return ApiError.OUT_OF_RANGE;
			ShadowTraffic.Event stretch = new ShadowTraffic.Event();
			stretch.start = MapRoads.pointAt(active.points, progress);
			stretch.end = MapRoads.pointAt(active.points, progress + meters);
			blocks.add(addTurn(ShadowTraffic.detour(stretch)));
		}
		reroute();
		return ApiError.OK;
	}

	/** Removes the blocks: the guided route is the direct one again. */
	@Implementation
	protected static int removeBlockedRouteAheadNative() {
		int removed;
		synchronized (ShadowNavigation.class) {
			removed = blocks.size();
			if (active != null)
				synchronized (HandleTable.class) {
					active.itinerary.waypoints.removeAll(blocks);
				}
			blocks.clear();
		}
		if (removed > 0)
			reroute();
		return removed;
	}

	/** Turns the guidance through a via point (internal coordinates) before its next point ({@link #reroute}). */
	static ApiError rerouteVia(Position via) {
		synchronized (ShadowNavigation.class) {
			if (active == null)
				return ApiError.OPERATION_INVALID;
			addTurn(via);
		}
		return reroute();
	}

	/** A via point (internal coordinates) the guided route turns through before its next point. */
	private static synchronized ShadowWaypoint.State addTurn(Position via) {
		ShadowWaypoint.State turn = new ShadowWaypoint.State();
		turn.position = via;
		turn.viaPointRadius = 0.05;
		int before = Math.min(nextPoint, active.waypoints.size() - 1);
		while (active.waypoints.get(before) < 0)
			before++;
		synchronized (HandleTable.class) {
			active.itinerary.waypoints.add(active.waypoints.get(before), turn);
		}
		return turn;
	}

	/**
	 * The guided route calculated anew, as around a traffic event: rerouting is reported, then
	 * the end of the new route's calculation.
	 */
	private static ApiError reroute() {
		final State state;
		ApiError result;
		synchronized (ShadowNavigation.class) {
			state = active;
			if (state == null)
				return ApiError.OPERATION_INVALID;
			result = calculate(state);
		}
		final Task<Void> task = ShadowBaseTask.newTask(new ShadowBaseTask.State(result,
				result == ApiError.OK ? "" : "no route: " + result, null), Void.class);
		NavigationListener listener = listener();
		if (listener != null)
			listener.rerouting(task);
		later(new Runnable() {
			@Override
			public void run() {
				if (state.taskListener != null)
					state.taskListener.taskFinished(task);
			}
		});
		return result;
	}

	/** The guided route's points from the current position on (internal coordinates), null without guidance. */
	static synchronized List<Position> routeAhead() {
		if (active == null || active.points == null)
			return null;
		List<Position> points = new ArrayList<Position>();
		points.add(MapRoads.pointAt(active.points, progress));
		for (int i = 0; i < active.points.size(); i++)
			if (active.along[i] > progress)
				points.add(active.points.get(i));
		return points;
	}

	/** The guided route (or most probable path) ahead as route elements with their traffic ({@link ShadowTraffic}). */
	@Implementation
	protected static Iterable<Polygon> getCurrentRouteNative() {
		return new IteratorImpl<Polygon>(HandleTable.iterator(ShadowTraffic.routeElements(LivePois.ahead())), Polygon.class);
	}

	/** One polygon of the route's points: from the current position while guided, up to length metres. */
	@Implementation
	protected Iterable<Polygon> getRouteExtentsNative(boolean fromCurrentRoute, boolean fromCurrentPosition,
			double length) {
		State state = fromCurrentRoute && active != null ? active : state();
		if (state.points == null)
			return new IteratorImpl<Polygon>(HandleTable.iterator(Collections.emptyList()), Polygon.class);
		double from;
		synchronized (ShadowNavigation.class) {
			from = fromCurrentPosition && state == active ? progress : 0;
		}
		double to = Math.min(state.along[state.along.length - 1], from + length);
		List<Position> points = new ArrayList<Position>();
		points.add(MapRoads.pointAt(state.points, from));
		for (int i = 0; i < state.points.size(); i++)
			if (state.along[i] > from && state.along[i] < to)
				points.add(state.points.get(i));
		points.add(MapRoads.pointAt(state.points, to));
		return new IteratorImpl<Polygon>(HandleTable.iterator(Collections.singletonList(ShadowPolygon.of(points))),
				Polygon.class);
	}

	// ---- blue-light routing, getaway routes and OpenLR routes ----

	/** Blue-light routing: this close to the destination the route may break road rules (0: off). */
	private static int recklessRadiusMeters;
	/** The guidance that entered its destination's unlocked area. */
	private static State unlocked;
	/** How far a getaway route leads: the seconds it takes at the route speed. */
	private static int getawayRadiusSecs;

	@Implementation
	protected static synchronized int getRouteRecklessRadiusMeters() {
		return recklessRadiusMeters;
	}

	@Implementation
	protected static synchronized ApiError setRouteRecklessRadiusMeters(int radiusMeters) {
		if (radiusMeters < 0)
			return ApiError.WRONG_PARAM;
		recklessRadiusMeters = radiusMeters;
		return ApiError.OK;
	}

	/** Tells the ApiListener once per guidance when it comes within the reckless radius of its destination. */
	private static void enterUnlockedArea(State state, Position position) {
		double left;
		synchronized (ShadowNavigation.class) {
			if (state != active || state == unlocked || recklessRadiusMeters <= 0)
				return;
			left = MapRoads.meters(position, state.points.get(state.points.size() - 1));
			if (left > recklessRadiusMeters)
				return;
			unlocked = state;
		}
		ApiListener listener = ReflectionHelpers.getStaticField(Api.class, "apiListener");
		if (listener != null)
			listener.general(GeneralCallbackType.ENTERING_UNLOCKED_DESTINATION_AREA, "", left);
	}

	@Implementation
	protected static synchronized int getRouteGetawayRadiusSecs() {
		return getawayRadiusSecs;
	}

	@Implementation
	protected static synchronized void setRouteGetawayRadiusSecs(int radiusSecs) {
		getawayRadiusSecs = radiusSecs;
	}

	/** The getaway route from the itinerary's first waypoint ({@link #placeGetawayDestination}). */
	@Implementation
	protected Task<Void> calculateGetawayRouteNative() {
		return calculateOnFix(state(), true);
	}

	/**
	 * A getaway route's destination: the point the getaway time leads to at the route speed from
	 * the first waypoint (the stand-in knows no danger and heads north).
	 */
	private static void placeGetawayDestination(State state) {
		double meters = getRouteGetawayRadiusSecs() * ROUTE_SPEED_KMH / 3.6;
		Position fix = ShadowWaypoint.getCurrentGpsPosition();
		synchronized (HandleTable.class) {
			List<ShadowWaypoint.State> w = state.itinerary.waypoints;
			Position start = w.size() < 2 ? null
					: w.get(0).options.contains(WptOption.GPS_POSITION) && fix != null ? fix : w.get(0).position;
			if (start != null) {
				w.get(w.size() - 1).position = new Position(start.getXCoord(), start.getYCoord() + meters / MapRoads.scale(start));
				w.get(w.size() - 1).options.remove(WptOption.GPS_POSITION);
			}
		}
	}

	/** An OpenLR line location: its reference points become the itinerary (via points up to the last). */
	@Implementation
	protected ApiError prepareOpenLRNavigationNative(String fileName) {
		List<double[]> points = OpenLr.points(OpenLr.read(fileName));
		if (points.size() < 2)
			return ApiError.WRONG_PARAM;
		ShadowItinerary.State itinerary = new ShadowItinerary.State();
		for (int i = 0; i < points.size(); i++) {
			ShadowWaypoint.State w = new ShadowWaypoint.State();
			w.position = ShadowProjection.WGS84ToInternalCoordinates(Position.createWGS84Position(points.get(i)[0], points.get(i)[1]));
			w.viaPointRadius = i < points.size() - 1 ? 0.1 : 0;
			itinerary.waypoints.add(w);
		}
		synchronized (HandleTable.class) {
			state().itinerary = itinerary;
			state().points = null;
		}
		return ApiError.OK;
	}

	// ---- the routing options the settings write: kept in the engine's user directory so that they outlive
	// a restart (the straight-line routes do not depend on them) ----

	/** The routing options' file in the engine's user directory. */
	static final String OPTIONS_FILE = "routingoptions.properties";

	private static RoutingType routingType = RoutingType.FASTEST_ROUTE;
	private static boolean avoidHighway, avoidFerry, avoidToll, lezEnabled;

	/** Reads the routing options kept in the user directory at the engine's start (none kept: the defaults). */
	static synchronized void loadOptions() {
		Properties stored = new Properties();
		File file = ShadowFavorite.file(OPTIONS_FILE);
		if (file != null && file.isFile())
			try (InputStream in = new FileInputStream(file)) {
				stored.load(in);
			} catch (IOException e) {
				stored.clear();
			}
		routingType = RoutingType.valueOf(stored.getProperty("routingType", RoutingType.FASTEST_ROUTE.name()));
		avoidHighway = Boolean.parseBoolean(stored.getProperty("avoidHighway"));
		avoidFerry = Boolean.parseBoolean(stored.getProperty("avoidFerry"));
		avoidToll = Boolean.parseBoolean(stored.getProperty("avoidToll"));
		lezEnabled = Boolean.parseBoolean(stored.getProperty("lezEnabled"));
	}

	/** Writes the routing options to the user directory (call with the class's lock). */
	private static ApiError saveOptions() {
		File file = ShadowFavorite.file(OPTIONS_FILE);
		if (file == null)
			return ApiError.OK;
		Properties stored = new Properties();
		stored.setProperty("routingType", routingType.name());
		stored.setProperty("avoidHighway", Boolean.toString(avoidHighway));
		stored.setProperty("avoidFerry", Boolean.toString(avoidFerry));
		stored.setProperty("avoidToll", Boolean.toString(avoidToll));
		stored.setProperty("lezEnabled", Boolean.toString(lezEnabled));
		try (OutputStream out = new FileOutputStream(file)) {
			stored.store(out, "routing options");
			return ApiError.OK;
		} catch (IOException e) {
			return ApiError.FILE_SYSTEM;
		}
	}

	/** Whether the look-ahead follows the most probable path without guidance ({@link LivePois}). */
	private static boolean useMostProbablePath;
	private static LezGermanVignetteType lezVignette = LezGermanVignetteType.NONE;
	private static ComputationSite allowedSite = ComputationSite.ONBOARD;

	@Implementation
	protected static synchronized ApiError setRoutingTypeNative(RoutingType type) {
		if (type == null)
			return ApiError.WRONG_PARAM;
		routingType = type;
		return saveOptions();
	}

	@Implementation
	protected static synchronized RoutingType getRoutingType() {
		return routingType;
	}

	@Implementation
	protected static synchronized ApiError setRouteAvoidHighwayNative(boolean avoid) {
		avoidHighway = avoid;
		return saveOptions();
	}

	@Implementation
	protected static synchronized boolean getRouteAvoidHighway() {
		return avoidHighway;
	}

	@Implementation
	protected static synchronized ApiError setRouteAvoidFerryNative(boolean avoid) {
		avoidFerry = avoid;
		return saveOptions();
	}

	@Implementation
	protected static synchronized boolean getRouteAvoidFerry() {
		return avoidFerry;
	}

	@Implementation
	protected static synchronized ApiError setRouteAvoidTollNative(boolean avoid) {
		avoidToll = avoid;
		return saveOptions();
	}

	@Implementation
	protected static synchronized boolean getRouteAvoidToll() {
		return avoidToll;
	}

	@Implementation
	protected static synchronized ApiError setLezEnabledNative(boolean enabled) {
		lezEnabled = enabled;
		return saveOptions();
	}

	@Implementation
	protected static synchronized boolean getLezEnabled() {
		return lezEnabled;
	}

	@Implementation
	protected static synchronized ApiError setLezGermanVignetteNative(LezGermanVignetteType vignette) {
		if (vignette == null)
			return ApiError.WRONG_PARAM;
		lezVignette = vignette;
		return ApiError.OK;
	}

	@Implementation
	protected static synchronized LezGermanVignetteType getLezGermanVignette() {
		return lezVignette;
	}

	/** The data set has no low emission zones. */
	@Implementation
	protected static boolean isLezDataAvailable() {
		return false;
	}

	@Implementation
	protected static synchronized void setAllowedComputationSiteNative(ComputationSite site) {
		if (site != null)
			allowedSite = site;
	}

	@Implementation
	protected static synchronized ComputationSite getAllowedComputationSite() {
		return allowedSite;
	}

	/** Routes are computed on the device only. */
	@Implementation
	protected static ComputationSite getAvailableComputationSites() {
		return ComputationSite.ONBOARD;
	}

	@Implementation
	protected static synchronized ApiError setUseMostProbablePathNative(boolean use, boolean persistent) {
		useMostProbablePath = use;
		return ApiError.OK;
	}

	@Implementation
	protected static synchronized boolean getUseMostProbablePath() {
		return useMostProbablePath;
	}

	@Resetter
	public static synchronized void reset() {
		routingType = RoutingType.FASTEST_ROUTE;
		avoidHighway = avoidFerry = avoidToll = lezEnabled = false;
		useMostProbablePath = false;
		lezVignette = LezGermanVignetteType.NONE;
		allowedSite = ComputationSite.ONBOARD;
		recklessRadiusMeters = 0;
		getawayRadiusSecs = 0;
		unlocked = null;
		synchronized (events) {
			events.clear();
		}
		waitingForFix.clear();
		stopGuidance();
		progress = 0;
		nextPoint = 0;
		announced = 0;
		blocks.clear();
		roadName = null;
		speedLimit = -1;
	}
}
