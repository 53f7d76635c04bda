// Stand-in for the native engine's follow-me routes (libmaptripApi) in maptripapi.FollowMeRoute.
package de.velravik.stubs;

import de.velravik.android.api.Position;
import de.velravik.android.api.internal.NativeHelper;
import de.velravik.android.maptripapi.FollowMeRoute;
import de.velravik.android.maptripapi.FollowMeRouteListener;
import de.velravik.android.maptripapi.NavigationListener;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.CrosswayStreetType;
import de.velravik.android.maptripapi.enums.FmrActionType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * A follow-me route is a recorded follow-me log ({@link GpsLogs}): its positions and the
 * recorder's actions, each after the position it was recorded at; the positions recorded while
 * collecting on a side are its collection points. Following it, each position
 * (GPS fix, or in simulation the recorded ones every {@link #TICK_MS}) that passes a recorded
 * point within {@link #PASS_METERS} hands its actions to the FollowMeRouteListener; passing the
 * last point hands it the route's END and ends the guidance (the NavigationListener's
 * destinationReached, its arrival announced). On the route the next point's manoeuvre goes to the
 * NavigationListener, the next one that is no straight-on one (else the last point) is announced
 * once within 500 m and 100 m as a route's is ({@link ShadowNavigation}), and the way left to the
 * last point (time at the road's speed) goes as its destination info.
 */
@Implements(value = FollowMeRoute.class, isInAndroidSdk = false)
public class ShadowFollowMeRoute {

	static final int TICK_MS = 1000;
	static final double PASS_METERS = 30;
	private static final int SIMULATION_TIMER = 7101;

	/** A route: its points (internal coordinates), its actions and how far it was followed. */
	static final class Route {
		final List<Position> points = new ArrayList<Position>();
		/** Each action: the index of the point it follows (-1: before the first), type, text. */
		final List<Object[]> actions = new ArrayList<Object[]>();
		/** The points recorded while collecting on a side. */
		final List<Integer> collectionPoints = new ArrayList<Integer>();
		int passed = -1;
		int nextAction;
		/** The manoeuvre point announced last and how often (announcement distances passed). */
		int turn, announced;
	}

	@RealObject
	private FollowMeRoute realRoute;

	private static Route active;
	private static boolean paused;
	private static Object timer;

	private static FollowMeRouteListener listener() {
		return ReflectionHelpers.getStaticField(FollowMeRoute.class, "followmerouteListener");
	}

	@Implementation
	protected static FollowMeRoute calculateFollowMeRouteNative(String nmeaFileName) {
		Route route = new Route();
		boolean collecting = false;
		try {
			for (String[] s : GpsLogs.read(new File(nmeaFileName))) {
				if (s[0].equals("$GPRMC")) {
					if (collecting)
						route.collectionPoints.add(route.points.size());
					route.points.add(ShadowProjection.WGS84ToInternalCoordinates(
							Position.createWGS84Position(Double.parseDouble(s[1]), Double.parseDouble(s[2]))));
				} else if (s[0].equals(GpsLogs.ACTION) && FmrActionType.getByInt(Integer.parseInt(s[1])) != null) {
					FmrActionType action = FmrActionType.getByInt(Integer.parseInt(s[1]));
					route.actions.add(new Object[] { route.points.size() - 1, action, s[2] });
					if (action.name().startsWith("COLLECT_") || action == FmrActionType.TRANSFER_START)
						collecting = action == FmrActionType.COLLECT_LEFT || action == FmrActionType.COLLECT_RIGHT
								|| action == FmrActionType.COLLECT_BOTH;
				}
			}
		} catch (Exception e) {
			return null;
		}
		if (route.points.size() < 2)
			return null;
		route.actions.add(new Object[] { route.points.size() - 1, FmrActionType.END, "" });
		FollowMeRouteListener listener = listener();
		if (listener != null)
			listener.followMeRouteProgress(1);
		return wrap(route);
	}

	private static FollowMeRoute wrap(Route route) {
		return ReflectionHelpers.callConstructor(FollowMeRoute.class, ClassParameter.from(int.class, HandleTable.add(route)));
	}

	private Route route() {
		return HandleTable.of(realRoute, Route.class);
	}

	@Implementation
	protected ApiError startFollowMeRouteNative() {
		return start(false);
	}

	@Implementation
	protected ApiError startSimulatedFollowMeRouteNative() {
		return start(true);
	}

	private ApiError start(boolean simulate) {
		Route route = route();
		if (route == null)
			return ApiError.OBJ_NOT_FOUND;
		stop();
		synchronized (ShadowFollowMeRoute.class) {
			active = route;
			paused = false;
			route.passed = -1;
			route.nextAction = 0;
			route.announced = 0;
			if (simulate)
				timer = NativeHelper.registerTimer((int) (TICK_MS / ShadowGps.getSimulationSpeed()), 1, SIMULATION_TIMER,
						"follow-me simulation");
		}
		return ApiError.OK;
	}

	private static synchronized void stop() {
		if (timer != null)
			ReflectionHelpers.callInstanceMethod(timer, "abort");
		timer = null;
		active = null;
		paused = false;
	}

	@Implementation
	protected ApiError stopFollowMeRouteNative() {
		stop();
		return ApiError.OK;
	}

	@Implementation
	protected ApiError pauseFollowMeRouteNative() {
		return pause(route(), true);
	}

	@Implementation
	protected ApiError continueFollowMeRouteNative() {
		return pause(route(), false);
	}

	private static synchronized ApiError pause(Route route, boolean pause) {
		if (active == null || active != route || paused == pause)
			return ApiError.OPERATION_INVALID;
		paused = pause;
		return ApiError.OK;
	}

	@Implementation
	protected boolean isFollowMeRoutePausingNative() {
		Route route = route();
		synchronized (ShadowFollowMeRoute.class) {
			return paused && active == route;
		}
	}

	@Implementation
	protected static synchronized FollowMeRoute getPausedFollowMeRouteNative() {
		return active != null && paused ? wrap(active) : null;
	}

	@Implementation
	protected ApiError showOnMapFollowMeRouteNative() {
		return route() == null ? ApiError.OBJ_NOT_FOUND : ApiError.OK;
	}

	@Implementation
	protected ApiError showRemainingCollectionPointsNative(boolean show) {
		return route() == null ? ApiError.OBJ_NOT_FOUND : ApiError.OK;
	}

	/** The collection points not yet passed. */
	@Implementation
	protected int getRemainingCollectionPointsNumNative() {
		Route route = route();
		int remaining = 0;
		synchronized (ShadowFollowMeRoute.class) {
			for (int point : route == null ? new ArrayList<Integer>() : route.collectionPoints)
				if (point > route.passed)
					remaining++;
		}
		return remaining;
	}

	/**
	 * A new position: the route points it passes, then their actions; the last point passed ends
	 * the guidance as a route's last stop does, else on the route the next point's manoeuvre is
	 * given (off it none), the next turn (or the last point) announced when due, and the way left
	 * along the route to its last point.
	 */
	static void positionChanged(Position position) {
		List<Object[]> due = new ArrayList<Object[]>();
		List<Position> points;
		int next, turn, advice, level;
		boolean onRoute;
		double left, toTurn;
		synchronized (ShadowFollowMeRoute.class) {
			if (active == null || paused)
				return;
			for (int i = active.passed + 1; i < active.points.size(); i++)
				if (MapRoads.meters(active.points.get(i), position) <= PASS_METERS)
					active.passed = i;
			while (active.nextAction < active.actions.size()
					&& (Integer) active.actions.get(active.nextAction)[0] <= active.passed)
				due.add(active.actions.get(active.nextAction++));
			points = active.points;
			next = active.passed + 1;
			MapRoads.Projected on = MapRoads.project(points, position, Math.max(1, active.passed));
			onRoute = on.distance <= PASS_METERS;
			left = MapRoads.along(points)[points.size() - 1] - on.along;
			turn = Math.min(Math.max(1, next), points.size() - 1);
			while (turn < points.size() - 1 && ShadowNavigation.turn(points, turn).equals("straight"))
				turn++;
			toTurn = MapRoads.along(points)[turn] - on.along;
			advice = onRoute ? ShadowNavigation.announcements(toTurn) : 0;
			level = active.turn == turn ? active.announced : 0;
			active.turn = turn;
			active.announced = Math.max(level, advice);
			if (next == points.size())
				stop();
		}
		FollowMeRouteListener listener = listener();
		for (Object[] action : due)
			if (listener != null)
				listener.followMeAction((FmrActionType) action[1], (String) action[2]);
		NavigationListener guidance = ShadowNavigation.listener();
		if (guidance == null)
			return;
		if (next == points.size()) {
			guidance.beforeAdviceStarts("", "", "You have reached your destination");
			guidance.destinationReached(0);
			return;
		}
		boolean last = next == points.size() - 1;
		MapRoads.Road road = MapRoads.match(position), nextRoad = MapRoads.match(points.get(next));
		guidance.crossingInfoReceived(road == null ? "" : road.name, nextRoad == null ? "" : nextRoad.name,
				!onRoute ? "" : last ? "reacheddestination" : next == 0 ? "straight" : ShadowNavigation.turn(points, next),
				last ? CrosswayStreetType.REACHED_DESTINATION : CrosswayStreetType.OTHER_ROADS,
				MapRoads.meters(position, points.get(next)));
		double speed = (road == null ? ShadowNavigation.ROUTE_SPEED_KMH : road.speedLimitKmh) / 3.6;
		guidance.destinationInfoReceived(left / speed, left, left);
		if (advice > level) {
			MapRoads.Road after = MapRoads.match(points.get(Math.min(turn + 1, points.size() - 1)));
			ShadowNavigation.advise(guidance, toTurn, turn == points.size() - 1 ? "reacheddestination"
					: ShadowNavigation.turn(points, turn), after == null ? "" : after.name);
		}
	}

	/** Whether a route is followed now (not paused); its way left is the guidance's destination info. */
	static synchronized boolean following() {
		return active != null && !paused;
	}

	/** A simulation tick (GL thread): the next recorded point becomes the position; false for another timer. */
	static boolean timerTimeout(int id) {
		if (id != SIMULATION_TIMER)
			return false;
		Position next;
		synchronized (ShadowFollowMeRoute.class) {
			if (active == null || paused)
				return true;
			if (active.passed + 1 >= active.points.size()) {
				stop();
				return true;
			}
			next = active.points.get(active.passed + 1);
		}
		Position wgs = ShadowProjection.internalCoordinatesToWGS84(next);
		ShadowGps.position(wgs.getLatitude(), wgs.getLongitude(), 0, 0, -1, 5, System.currentTimeMillis());
		return true;
	}

	@Resetter
	public static synchronized void reset() {
		active = null;
		paused = false;
		timer = null;
	}
}
