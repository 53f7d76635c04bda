/*
 * Builds and keeps a list of things ahead on the route and reports it to HorizontListeners:
 * traffic and brand POIs, traffic-flow changes, curves, gradients, speed limits and jam ends. It
 * is a lazily created singleton that registers with NavigationController, HorizontPoiSearchManager
 * and RouteDataManager. POI results arrive in onNewPois, and route profiles arrive in
 * onRouteDataUpdate, which starts a HorizontTask to turn flow, curve, gradient and additional data
 * into items. destinationInfoReceived then checks each item against the remaining distance to
 * report passed items and warnings. Every path shares horizontList, whose items carry a distance
 * to destination and are sorted with CompareHorizontWaypointByDistance, and the disabledTypes
 * filter, which is applied while items are built.
 */
package de.velravik.maptrip.apihelper.horizont;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import de.velravik.android.api.Position;
import de.velravik.android.maptripapi.BaseTask;
import de.velravik.android.maptripapi.PoiCategory;
import de.velravik.android.maptripapi.RouteComparison;
import de.velravik.android.maptripapi.Task;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.CrosswayStreetType;
import de.velravik.android.maptripapi.enums.SignpostType;
import de.velravik.android.maptripapi.enums.VehicleWarningType;
import de.velravik.config.BuildConfig;
import de.velravik.feature.Feature;
import de.velravik.feature.FeatureManager;
import de.velravik.maptrip.apihelper.NavigationController;
import de.velravik.maptrip.apihelper.NavigationStateListener;
import de.velravik.maptrip.apihelper.TrafficHelper;
import de.velravik.maptrip.apihelper.UserAttributeHelper;
import de.velravik.maptrip.apihelper.WaypointHelper;
import de.velravik.maptrip.apihelper.poi.PoiSearcherManagerListener;
import de.velravik.maptrip.apihelper.route.ADAData;
import de.velravik.maptrip.apihelper.route.AdditionalData;
import de.velravik.maptrip.apihelper.route.FlowData;
import de.velravik.maptrip.apihelper.route.FlowDataType;
import de.velravik.maptrip.apihelper.route.RouteData;
import de.velravik.maptrip.apihelper.route.RouteDataListener;
import de.velravik.maptrip.apihelper.route.RouteDataManager;
import de.velravik.maptrip.enums.PoiType;
import de.velravik.settings.AppSettingsManager;
import de.velravik.util.Log;
import de.velravik.util.TimeoutHandler;
import de.velravik.util.TimeoutHandlerListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class HorizontController implements NavigationStateListener, PoiSearcherManagerListener, RouteDataListener {

	private static final String					TAG				= "HorizontController";

	/**
	 * Gates only the per-sample CSV-style logging in addCurveData and addGradData; the other log
	 * calls run regardless.
	 */
	private static boolean						DEBUG			= BuildConfig.isDebug();

	private ArrayList<HorizontListener>			listeners;
	/**
	 * Every item's distanceToDestination is a remaining distance at that point, so smaller values
	 * lie closer to the destination. The copy-on-write list lets destinationInfoReceived remove
	 * entries while it iterates, and lets callers iterate the list returned by getHorizont while
	 * the task adds to it.
	 */
	protected CopyOnWriteArrayList<HorizontWaypoint>	horizontList	= null;
	/**
	 * At most one route task is kept; a newer route update cancels the previous one before
	 * replacing it.
	 */
	private HorizontTask						curHorizontTask;
	/**
	 * Delays the POI search triggered by onNewPoiCategoryAvailable; uninit resets it so a pending
	 * search does not fire after shutdown.
	 */
	private TimeoutHandler						newPoiCategoryTimeoutHandler;
	/**
	 * Checked while items are built, not afterwards: disabling a type does not remove items
	 * already in horizontList.
	 */
	private ArrayList<HorizontItemType>			disabledTypes;
	/**
	 * Stays -1 until the first route update flagged as new, even if that update carries no
	 * RouteData.
	 */
	private long								lastRouteUpdateTimestamp	= -1;
	private long								lastPOIUpdateTimestamp		= -1;
	/**
	 * Last remaining distance from destinationInfoReceived; -1 until then or while not navigating.
	 * The builders skip passed items only when it is positive.
	 */
	private double								curMetersToDestination		= -1;
	/**
	 * Counts consecutive destination updates with -1 meters; any real distance sets it back to 0.
	 */
	private int									noNavigationCnt				= 0;

	private static HorizontController			instance;

	/**
	 * Registers this object as a listener with all three sources in the constructor, so any
	 * controller that exists receives callbacks until uninit removes it.
	 */
	private HorizontController() {
		Log.w(TAG, "constructor");
		horizontList = new CopyOnWriteArrayList<>();
		listeners = new ArrayList<>();
		disabledTypes = new ArrayList<>();

		NavigationController.Instance().addListener(this);
		HorizontPoiSearchManager.Instance().addListener(this);
		RouteDataManager.Instance().addListener(this);

		newPoiCategoryTimeoutHandler = new TimeoutHandler(new TimeoutHandlerListener() {

			@Override
			public void timeout() {
				HorizontPoiSearchManager.Instance().searchNow();
			}

		});
	}

	/**
	 * Creates the controller on the first call; after reset the next call builds a new one, which
	 * registers its listeners again.
	 */
	public static HorizontController Instance() {
		if (instance == null) {
			instance = new HorizontController();
		}
		return instance;
	}

	/**
	 * uninit runs before the reference is dropped, so the old object is removed from all three
	 * sources and does not keep getting callbacks next to its replacement.
	 */
	public static void reset() {
		Log.w(TAG, "reset");
		if (instance != null) {
			instance.uninit();
			instance = null;
		}
	}

	@Override
	public void finalize() {
		Log.e(TAG, "finalize");
		try {
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unregisters first, then stops the delayed search and the POI search manager, and finally
	 * cancels any running route task. The list and the listeners are left as they are.
	 */
	public void uninit() {
		Log.i(TAG, "uninit");
		NavigationController.Instance().removeListener(this);
		HorizontPoiSearchManager.Instance().removeListener(this);
		RouteDataManager.Instance().removeListener(this);
		newPoiCategoryTimeoutHandler.reset();
		HorizontPoiSearchManager.Instance().uninit();

		// doCancel is set as well as cancel(true), because doInBackground checks the flag between
		// steps and onPostExecute checks it before notifying.
		if (curHorizontTask != null) {
			curHorizontTask.doCancel = true;
			curHorizontTask.cancel(true);
			curHorizontTask = null;
		}
	}

	/**
	 * Disabling twice keeps one entry; enabling removes the entry, and does nothing if the type
	 * was not disabled.
	 */
	public void setTypeDisabled(HorizontItemType type, boolean disabled) {
		if (disabled && !disabledTypes.contains(type)) {
			disabledTypes.add(type);
		}
		if (!disabled) {
			disabledTypes.remove(type);
		}
	}

	public boolean isTypeDisabled(HorizontItemType type) {
		return disabledTypes.contains(type);
	}

	/**
	 * Only adds to the disabled set: a type already disabled stays disabled even if its index is
	 * missing from the array. Passing [2, 5] disables the types at indices 2 and 5 and leaves
	 * every other entry as it was.
	 */
	public void setTypesDiabled(Integer[] types) {
		for (int i : types) {
			HorizontItemType type = HorizontItemType.indexOf(i);
			setTypeDisabled(type, true);
		}
	}

	/**
	 * Indices come back in the order the types were disabled, as mapped by
	 * HorizontItemType.getIndex, so they can be fed back to setTypesDiabled.
	 */
	public Integer[] getTypesDisbled() {
		List<Integer> l = new ArrayList<Integer>();

		for (HorizontItemType t : disabledTypes) {
			l.add(HorizontItemType.getIndex(t));
		}

		Integer[] res = new Integer[l.size()];
		l.toArray(res);

		return res;
	}

	/**
	 * Starts from all enum values and removes the disabled ones, keeping declaration order.
	 */
	public List<HorizontItemType> getTypesEnabled() {
		List<HorizontItemType> l = new ArrayList<HorizontItemType>();
		l.addAll(Arrays.asList(HorizontItemType.values()));

		for (HorizontItemType t : disabledTypes) {
			l.remove(t);
		}

		return l;
	}

	/**
	 * Selects by the "POI_" prefix of toString, so WRONG_WAY_DRIVER, which addPoisToList also
	 * makes from POIs, is not part of the result.
	 */
	public List<HorizontItemType> getPOITypesEnabled() {
		List<HorizontItemType> l = new ArrayList<HorizontItemType>();
		l.addAll(Arrays.asList(HorizontItemType.values()));

		for (HorizontItemType t : HorizontItemType.values()) {
			if (!t.toString().startsWith("POI_")) {
				l.remove(t);
			}
		}

		for (HorizontItemType t : disabledTypes) {
			l.remove(t);
		}

		return l;
	}

	/**
	 * Null and duplicate listeners are ignored, so each listener is notified once per event.
	 */
	public void addListener(HorizontListener l) {
		if (!listeners.contains(l) && l != null) {
			listeners.add(l);
		}
	}

	public void removeListener(HorizontListener l) {
		listeners.remove(l);
	}

	public long getLastRouteUpdateTimestamp() {
		return lastRouteUpdateTimestamp;
	}

	public long getLastPOIUpdateTimestamp() {
		return lastPOIUpdateTimestamp;
	}

	/**
	 * Collects the matches first and removes them in one removeAll, which copies the backing array
	 * once instead of once per item. A null list removes nothing.
	 */
	private void removeFromList(List<HorizontItemType> type) {
		if (type != null) {
			ArrayList<HorizontWaypoint> removeList = new ArrayList<>();
			for (HorizontWaypoint w : horizontList) {
				if (type.contains(w.type)) {
					removeList.add(w);
				}
			}
			horizontList.removeAll(removeList);
		}
	}

	private void removeFromList(HorizontItemType type) {

		ArrayList<HorizontWaypoint> removeList = new ArrayList<>();
		for (HorizontWaypoint w : horizontList) {
			if (w.type == type) {
				removeList.add(w);
			}
		}
		horizontList.removeAll(removeList);
	}

	/**
	 * Turns search results into items whose distance is the waypoint's DIST_TO_DESTINATION
	 * attribute. Results whose PoiType has no case below, or whose mapped type is disabled, are
	 * dropped.
	 */
	private void addPoisToList(List<Waypoint> wptList) {
		Log.i(TAG, "addToList");
		if (wptList != null) {
			for (Waypoint wpt : wptList) {
				HorizontItemType wType = null;
				PoiType poiType = WaypointHelper.getPoiType(wpt);

				Log.v(TAG, "addToList poi " + wpt.getName() + " type: " + poiType + " distance from route: " + UserAttributeHelper.getDouble(wpt, "DIST_FROM_ROUTE"));

				// Both blitzer kinds share one item type; the brand categories each map to their
				// own POI_ type.
				switch (poiType) {
					case TRAFFIC_DANGEROUS:
						// A dangerous-traffic POI that TrafficHelper matches as TMC event 1701
						// becomes a WRONG_WAY_DRIVER item, which gets the unlimited warning
						// distance in getWarningDistance.
						if (TrafficHelper.isTMCEvent(wpt, 1701)) {
							wType = HorizontItemType.WRONG_WAY_DRIVER;
						} else {
							wType = HorizontItemType.POI_TRAFFIC_DANGER;
						}
						break;
					case TRAFFIC_ACCIDENT:
						wType = HorizontItemType.POI_TRAFFIC_ACCIDENT;
						break;
					case TRAFFIC_JAM:
						wType = HorizontItemType.POI_TRAFFIC_JAM;
						break;
					case TRAFFIC_ROADWORK:
						wType = HorizontItemType.POI_TRAFFIC_ROADWORK;
						break;
					case BLITZER_MOBILE:
					case BLITZER_STATIC:
						wType = HorizontItemType.POI_BLITZER;
						break;

					case CLEVER_TANKEN:
						wType = HorizontItemType.POI_FUELSTOP;
						break;
					case ALDI:
						wType = HorizontItemType.POI_ALDI;
						break;
					case EDEKA:
						wType = HorizontItemType.POI_EDEKA;
						break;
					case REWE:
						wType = HorizontItemType.POI_REWE;
						break;
					case LIDL:
						wType = HorizontItemType.POI_LIDL;
						break;
					case MCDONALDS:
						wType = HorizontItemType.POI_MCDONALDS;
						break;
					case STARBUCKS:
						wType = HorizontItemType.POI_STARBUCKS;
						break;
					case BURGERKING:
						wType = HorizontItemType.POI_BURGERKING;
						break;
					case SUBWAY:
						wType = HorizontItemType.POI_SUBWAY;
						break;

					default:
						break;
				}
				// a danger or a wrong-way driver switched off comes with the other's category
				if (wType != null && !isTypeDisabled(wType)) {
					// Items are appended unsorted; onNewPois sorts after the whole batch is added.
					horizontList.add(new HorizontWaypoint(wType, wpt, UserAttributeHelper.getDouble(wpt, "DIST_TO_DESTINATION")));
				}
			}
			Log.i(TAG, "addToList size " + horizontList.size());
		}
	}

	/**
	 * The list is sorted in place, so a list handed out before by getHorizont sees the new
	 * order.
	 */
	private void sortHorizon() {
		Log.i(TAG, "sortHorizon");
		horizontList.sort(new CompareHorizontWaypointByDistance());
	}

	/**
	 * Returns the first item in the current list order that is not a SPEEDLIMIT, or null when the
	 * list is empty or holds only speed limits.
	 */
	public HorizontWaypoint getNextWaypoint() {
		if (horizontList == null) {
			return null;
		}

		if (horizontList.size() == 0) {
			return null;
		}

		Iterator<HorizontWaypoint> iterator = horizontList.iterator();
		HorizontWaypoint waypoint;
		while (iterator.hasNext()) {
			waypoint = iterator.next();
			if (waypoint.type != HorizontItemType.SPEEDLIMIT) {
				return waypoint;
			}
		}
		return null;
	}

	/**
	 * Hands out the live list, so callers see later additions, removals and re-sorting without
	 * calling again.
	 */
	public List<HorizontWaypoint> getHorizont() {
		Log.i(TAG, "getHorizont " + horizontList.size());
		return horizontList;
	}

	public void doManualUpdate() {
		Log.i(TAG, "doManualUpdate");
		RouteDataManager.Instance().doManualUpdate();
	}

	/**
	 * Clears every item, including flow, curve and gradient items, and starts a new POI search.
	 * POIs come back through onNewPois; route items come back only with the next new route data.
	 */
	private void updateList() {
		if (FeatureManager.Instance().hasFeature(Feature.HORIZONT)) {
			Log.i(TAG, "updateList");
			horizontList.clear();
			HorizontPoiSearchManager.Instance().searchNow();
		}
	}

	// NavigationStateListener

	@Override
	public void navigationStarted() {

	}

	@Override
	public void destinationReached(int index) {

	}

	@Override
	public void onNavigationStopped() {

	}

	// RouteDataListener

	@Override
	public void onRouteDataUpdateStarted() {
		Log.i(TAG, "onRouteDataUpdateStarted");
		// Each route data update starts by emptying the horizon, so old items do not mix with the
		// items built from the fresh data.
		updateList();
	}

	// PoiSearcherManagerListener
	
	@Override
	public void onPoiSearchStarted() {

	}
	
	/**
	 * The search is delayed through the timeout handler, started with 1000, instead of running
	 * searchNow at once. Nothing happens without the HORIZONT feature.
	 */
	public void onNewPoiCategoryAvailable() {
		if (FeatureManager.Instance().hasFeature(Feature.HORIZONT)) {
			newPoiCategoryTimeoutHandler.start(1000);
		}
	}

	@Override
	public void onPassedPois(List<Waypoint> passedWaypoints) {

	}

	@Override
	public void onPoiSearchError(ApiError retVal) {

		// Any search error, whatever its code, starts another search right away.
		HorizontPoiSearchManager.Instance().searchNow();
	}

	@Override
	public void onNewPois(boolean alongRoute, PoiCategory cat) {
		Log.i(TAG, "onNewPois");

		// The timestamp is set before the fake-horizon check, so it moves even when no POIs are
		// added.
		lastPOIUpdateTimestamp = System.currentTimeMillis();
		// All enabled POI types and the wrong-way drivers (made from POIs too) are removed before
		// the current search results are added again, so POIs are not doubled. Disabled types are
		// left in the list.
		removeFromList(getPOITypesEnabled());
		removeFromList(HorizontItemType.WRONG_WAY_DRIVER);

		// With the dev fake horizon on, the old POIs are removed but none are added and listeners
		// are not told.
		if (!AppSettingsManager.Instance().isDevTestFakeHorizon()) {
			addPoisToList(HorizontPoiSearchManager.Instance().getAllWaypoints());
			sortHorizon();
			for (HorizontListener l : listeners) {
				l.newHorizontAvailable();
				l.nextHorizontWaypoint(getNextWaypoint());
			}
			Log.i(TAG, "onNewPois size " + horizontList.size());
		}

	}

	@Override
	public void rerouting(Task<Void> task) {

	}

	@Override
	public void reroutingFinished(BaseTask task) {

	}

	@Override
	public void routeCalculationResult(boolean alternative, ApiError errorcode) {

	}

	@Override
	public void onRouteCalculationStarted() {

	}

	@Override
	public void routeProgress(BaseTask task) {

	}

	@Override
	public void onRouteDataUpdate(RouteData routeData, double curDistanceToDestination, boolean newData) {
		// Only updates flagged as new start work; repeated data leaves the list and timestamp
		// alone.
		if (newData) {
			lastRouteUpdateTimestamp = System.currentTimeMillis();
			Log.i(TAG, "onRouteDataUpdate");
			if (routeData != null) {
				Log.i(TAG, "onRouteDataUpdate " + routeData.flowDataLength);

				// The previous task is stopped before a new one starts, so two tasks do not add
				// items for different route states at the same time.
				if (curHorizontTask != null) {
					curHorizontTask.doCancel = true;
					curHorizontTask.cancel(true);
				}
				curHorizontTask = new HorizontTask(routeData, curDistanceToDestination);
				curHorizontTask.execute((Void) null);

			}
		}
	}

	@Override
	public void routeUpdate(RouteComparison routeComparison) {

	}

	@Override
	public void routeUpdateNewRoute() {

	}

	@Override
	public void referenceRouteStarted(ApiError result) {

	}

	@Override
	public void openLRRouteStarted(ApiError result) {

	}

	@Override
	public void signpostReceived(String text, SignpostType type, Bitmap bm) {

	}

	@Override
	public void crossingInfoReceived(String actualStreetName, String nextStreetName, String pictoFileName, CrosswayStreetType streetType, double metersToCrossing) {

	}

	@Override
	public void destinationInfoReceived(double secondsToDestination, double metersToDestination, double energyToDestination) {

		// Stored for the builders, which use it to skip items already behind the vehicle.
		curMetersToDestination = metersToDestination;
		if (metersToDestination == -1) {
			// Post-increment: calls with counter values 0 to 10 pass, so the list is first cleared
			// on the 12th consecutive -1 and cleared and announced again on every -1 after that.
			if (noNavigationCnt++ > 10) {
				Log.w(TAG, "clear list no navigation / mpp");
				horizontList.clear();
				for (HorizontListener l : listeners) {
					l.newHorizontAvailable();
					l.nextHorizontWaypoint(null);
				}
			}
			return;
		} else {
			noNavigationCnt = 0;
		}

		// Iterates a snapshot of the copy-on-write list, so removing passed items inside the loop
		// does not disturb the iteration.
		for (HorizontWaypoint wpt : horizontList) {
			// Positive diff is meters still to go to the item. Example: 5000 m left and an item at
			// 5200 m to destination gives -200, so the item is behind and passed; an item at 4300
			// gives 700.
			double diff = metersToDestination - wpt.distanceToDestination;
			if (diff < 0) {
				Log.i(TAG, "passed Waypoint " + wpt.type + " " + WaypointHelper.getAddressStringSingleLine(wpt.waypoint));
				for (HorizontListener l : listeners) {
					l.onPassedWaypoint(wpt);
				}

				// Each passed item triggers its own nextHorizontWaypoint call, so listeners can
				// get several calls in one update.
				horizontList.remove(wpt);
				for (HorizontListener l : listeners) {
					l.nextHorizontWaypoint(getNextWaypoint());
				}
			} else {

				UserAttributeHelper.setDouble(wpt.waypoint, "DISTANCE_TO_CURRENT_POS", diff);

				// stopWarning makes each item warn until a listener accepts it, or until
				// getWarningDistance decides it never warns.
				if (!wpt.stopWarning) {
					double warningDistance = getWarningDistance(wpt);
					if (diff < warningDistance) {
						for (HorizontListener l : listeners) {
							// Every listener is asked even after one has returned true; any true
							// stops later warnings for this item.
							if (l.onHorizontWarning(wpt)) {
								wpt.stopWarning = true;
							}
						}
					}
				}

			}
		}

	}

	/**
	 * Returns the distance at which a warning starts and, as a side effect, sets stopWarning for
	 * item types that never warn. Example: a POI_TRAFFIC_ACCIDENT 800 m ahead is below 1000 and
	 * warns; a FLOW_GREEN_RED off the highway is marked and never asked again.
	 */
	private double getWarningDistance(HorizontWaypoint wpt) {
		// The default -Double.MAX_VALUE is below any diff, so types left at it never pass the diff
		// < warningDistance check.
		double retval = -Double.MAX_VALUE;

		if (wpt.type == null) {
			wpt.stopWarning = true;
		} else {
			switch (wpt.type) {
				case HARD_TRAFFIC_JAM_END:
					retval = 1000;
					break;
				case FLOW_GREEN_RED:
					if (UserAttributeHelper.getBoolean(wpt.waypoint, "ON_HIGHWAY")) {
						retval = 1000;
					} else {
						wpt.stopWarning = true;
					}
					break;
				case FLOW_GREEN_YELLOW:
					if (UserAttributeHelper.getBoolean(wpt.waypoint, "ON_HIGHWAY")) {
						retval = 500;
					} else {
						wpt.stopWarning = true;
					}
					break;
				case SHARP_CURVE_RIGHT:
				case SHARP_CURVE_LEFT:
					retval = 200;
					break;
				case WRONG_WAY_DRIVER:
					// Double.MAX_VALUE makes a wrong-way driver warn at any distance ahead.
					retval = Double.MAX_VALUE;
					break;
				case POI_TRAFFIC_ACCIDENT:
					retval = 1000;
					break;
				case POI_TRAFFIC_ROADWORK:
					retval = 1000;
					break;
				case POI_TRAFFIC_JAM:
					retval = 1000;
					break;
				case POI_TRAFFIC_DANGER:
					retval = 1000;
					break;
				default:
					// Marking here means the type switch is not repeated on later updates for this
					// item.
					wpt.stopWarning = true;
					break;
			}
		}
		return retval;
	}

	@Override
	public void speedLimitReceived(double limit) {
	}

	@Override
	public void vehicleWarningReceived(VehicleWarningType restrictionType, double restrictionValue) {

	}

	@Override
	public void laneInfoReceived(String allArrows, String divider, String relevantArrows) {

	}

	@Override
	public void beforeAdviceStarts(String speechIndependentSentence, String additionalAdviceInfo, String sentence) {

	}

	@Override
	public void corridorInfoReceived(Position currentPos, double currentHeading, Position matchedPos, double matchedHeading, Position destinationPos, double destinationHeading, double matchedDistanceInMeters, double destinationDistanceInMeters, int accuracy) {

	}

	/**
	 * Builds route-based items off the main thread and notifies listeners on completion. The
	 * builders add to the shared horizontList one batch at a time, so a cancelled task can leave
	 * the batches it already added.
	 */
	private class HorizontTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Volatile so that a flag set from the main thread is seen by the background thread
		 * between steps.
		 */
		private volatile boolean	doCancel	= false;
		private RouteData	routeData;
		private double		curDistanceToDestination;

		public HorizontTask(RouteData routeData, double curDistanceToDestination) {
			this.routeData = routeData;
			this.curDistanceToDestination = curDistanceToDestination;
		}

		/**
		 * Keeps the flag consistent when the task is cancelled by other means than the controller.
		 */
		@Override
		protected void onCancelled() {
			doCancel = true;
		}

		@Override
		protected Void doInBackground(Void... params) {
			Log.i(TAG, "HorizontTask start");
			// The order is flow, curves, gradients, additional data and then sort; doCancel is
			// checked between steps, so a cancelled task stops before its next batch.
			if ((routeData != null) && !doCancel) {
				// Fake items replace real route data only while more than 2000 m remain; closer
				// in, the real data is used even with the setting on.
				if (AppSettingsManager.Instance().isDevTestFakeHorizon() && curDistanceToDestination > 2000) {
					addFakeData(curDistanceToDestination);
					sortHorizon();
				} else {
					addFlowData(routeData.flowData, curDistanceToDestination);
					if (!doCancel) {
						addCurveData(routeData.curveData, curDistanceToDestination);
						if (!doCancel) {
							addGradData(routeData.gradData, curDistanceToDestination);
							if (!doCancel) {
								addAdditionalData(routeData.additionalData, curDistanceToDestination);
								if (!doCancel) {
									// Sorting keeps the same list. Items already in the list stay,
									// because route updates do not clear it here; only updateList
									// clears it.
									sortHorizon();

									Log.i(TAG, "HorizontTask size " + horizontList.size());
								}
							}
						}
					}
				}
			}
			return null;
		}

		/**
		 * On a cancelled task, onPostExecute does not run and onCancelled does instead, so the
		 * doCancel check covers a flag set without cancel(true).
		 */
		@Override
		protected void onPostExecute(Void result) {
			Log.i(TAG, "HorizontTask end");
			if (!doCancel) {
				for (HorizontListener l : listeners) {
					l.newHorizontAvailable();
					l.nextHorizontWaypoint(getNextWaypoint());
				}
			}
		}
	}

	/**
	 * Places items at fixed fractions of the remaining distance; with 10000 m left, the curve at
	 * 0.28 lands 2800 m ahead, at 7200 m to destination.
	 */
	private void addFakeData(double curDistanceToDestination) {

		ArrayList<HorizontWaypoint> newItems = new ArrayList<HorizontWaypoint>();
		newItems.add(generateFakeWaypoint(HorizontItemType.FLOW_GREEN_YELLOW, curDistanceToDestination * 0.08, curDistanceToDestination));
		newItems.add(generateFakeWaypoint(HorizontItemType.SHARP_CURVE_LEFT, curDistanceToDestination * 0.28, curDistanceToDestination));
		newItems.add(generateFakeWaypoint(HorizontItemType.SPEEDLIMIT, curDistanceToDestination * 0.38, curDistanceToDestination));
		newItems.add(generateFakeWaypoint(HorizontItemType.FLOW_GREEN_RED, curDistanceToDestination * 0.42, curDistanceToDestination));
		newItems.add(generateFakeWaypoint(HorizontItemType.WRONG_WAY_DRIVER, curDistanceToDestination * 0.65, curDistanceToDestination));
		newItems.add(generateFakeWaypoint(HorizontItemType.POI_TRAFFIC_ACCIDENT, curDistanceToDestination * 0.75, curDistanceToDestination));
		newItems.add(generateFakeWaypoint(HorizontItemType.FLOW_GREEN_YELLOW, curDistanceToDestination * 0.78, curDistanceToDestination));
		newItems.add(generateFakeWaypoint(HorizontItemType.POI_TRAFFIC_DANGER, curDistanceToDestination * 0.8, curDistanceToDestination));
		newItems.add(generateFakeWaypoint(HorizontItemType.SHARP_CURVE_RIGHT, curDistanceToDestination * 0.85, curDistanceToDestination));
		newItems.add(generateFakeWaypoint(HorizontItemType.POI_TRAFFIC_ROADWORK, curDistanceToDestination * 0.9, curDistanceToDestination));
		horizontList.addAll(newItems);
	}

	private void addFakeData2(double curDistanceToDestination) {

		ArrayList<HorizontWaypoint> newItems = new ArrayList<HorizontWaypoint>();
		newItems.add(generateFakeWaypoint(HorizontItemType.POI_TRAFFIC_JAM, curDistanceToDestination * 0.3, curDistanceToDestination));
		newItems.add(generateFakeWaypoint(HorizontItemType.FLOW_GREEN_YELLOW, curDistanceToDestination * 0.5, curDistanceToDestination));
		newItems.add(generateFakeWaypoint(HorizontItemType.SPEEDLIMIT, curDistanceToDestination * 0.6, curDistanceToDestination));
		newItems.add(generateFakeWaypoint(HorizontItemType.POI_TRAFFIC_ACCIDENT, curDistanceToDestination * 0.7, curDistanceToDestination));
		newItems.add(generateFakeWaypoint(HorizontItemType.FLOW_GREEN_YELLOW, curDistanceToDestination * 0.75, curDistanceToDestination));
		newItems.add(generateFakeWaypoint(HorizontItemType.POI_TRAFFIC_DANGER, curDistanceToDestination * 0.8, curDistanceToDestination));
		newItems.add(generateFakeWaypoint(HorizontItemType.POI_TRAFFIC_ROADWORK, curDistanceToDestination * 0.9, curDistanceToDestination));
		horizontList.addAll(newItems);
	}

	/**
	 * len is the distance ahead of the current position, so the item's distance to destination is
	 * curDistanceToDestination minus len.
	 */
	private HorizontWaypoint generateFakeWaypoint(HorizontItemType type, double len, double curDistanceToDestination) {
		Waypoint waypoint = new Waypoint();
		double distanceToDestination = curDistanceToDestination - len;
		if (curMetersToDestination > 0) {
			double diff = curMetersToDestination - distanceToDestination;
			UserAttributeHelper.setDouble(waypoint, "DISTANCE_TO_CURRENT_POS", diff);
		}
		if (type == HorizontItemType.SPEEDLIMIT) {
			UserAttributeHelper.setString(waypoint, "SPEEDLIM", "70");
		}
		return new HorizontWaypoint(type, waypoint, distanceToDestination);
	}

	/**
	 * Emits an item where the flow color rises in ordinal over the previous segment and
	 * getTypeFromFlow maps the pair. len adds each segment's posOnRoute, so an item sits at the
	 * sum of the earlier segments' values. Example: GREEN 500 then YELLOW 300, if YELLOW's ordinal
	 * is above GREEN's, gives FLOW_GREEN_YELLOW at curDistanceToDestination - 500.
	 */
	private void addFlowData(List<FlowData> list, double curDistanceToDestination) {
		int len = 0;
		double distanceToDestination;
		FlowDataType previousFlowType = FlowDataType.GREEN;
		ArrayList<HorizontWaypoint> newItems = new ArrayList<HorizontWaypoint>();

		boolean flowGreenRedDisabled = isTypeDisabled(HorizontItemType.FLOW_GREEN_RED);
		boolean flowGreenYellowDisabled = isTypeDisabled(HorizontItemType.FLOW_GREEN_YELLOW);

		// With both flow types off, no item could be made, so the list is not walked.
		if (flowGreenRedDisabled && flowGreenYellowDisabled) {
			return;
		}

		for (FlowData flow : list) {
			HorizontItemType type = null;

			// The first segment is compared against GREEN, so a route starting in a worse color
			// can produce an item right at its start.
			if (flow.color.ordinal() > previousFlowType.ordinal()) {
				type = getTypeFromFlow(flow.color, previousFlowType, flow.isHighway);
				if (isTypeDisabled(type)) {
					type = null;
				}
			}

			// A disabled type is turned into null above, so it makes no item but the segment
			// still updates previousFlowType and len below.
			if (!isTypeDisabled(type)) {

				Log.v(TAG, "addFlowData cur " + flow.color + " prev : " + previousFlowType + " type: " + type);

				if (type != null) {
					Waypoint wpt = new Waypoint();

					// Items sit where the segment begins, len meters ahead of the position the
					// data was computed for.
					distanceToDestination = curDistanceToDestination - len;

					// Skipping only happens once a real remaining distance is known; before that
					// every item is added without DISTANCE_TO_CURRENT_POS.
					if (curMetersToDestination > 0) {
						double diff = curMetersToDestination - distanceToDestination;
						if (diff < 0) {
							// skipping this one, we passed it already
							previousFlowType = flow.color;
							// The skip still advances previousFlowType and len, so later segments
							// keep their positions.
							len += flow.posOnRoute;
							continue;
						} else {
							UserAttributeHelper.setDouble(wpt, "DISTANCE_TO_CURRENT_POS", diff);
						}
					}

					// getWarningDistance reads this flag later to decide whether the flow item
					// warns.
					UserAttributeHelper.setBoolean(wpt, "ON_HIGHWAY", flow.isHighway);

					Log.i(TAG, "addFlowData new item " + type + " highway: " + flow.isHighway + " curpos : " + len + " to destination: " + distanceToDestination);
					newItems.add(new HorizontWaypoint(type, wpt, distanceToDestination));
				}
				previousFlowType = flow.color;
				len += flow.posOnRoute;
			}
		}

		horizontList.addAll(newItems);
	}

	/**
	 * Unlike addFlowData, posOnRoute here is taken as each entry's own offset ahead, not summed.
	 * Example: 10000 m at compute time and posOnRoute 2500 give 7500 m to destination; with 9800 m
	 * now left the item is 2300 m ahead, with 7000 m left it is skipped.
	 */
	private void addAdditionalData(List<AdditionalData> list, double curDistanceToDestination) {
		Log.i(TAG, "addAdditionalData curDistanceToDestination: " + curDistanceToDestination);
		if (list != null) {
			AdditionalData add;
			ArrayList<HorizontWaypoint> newItems = new ArrayList<HorizontWaypoint>();
			double distanceToDestination;
			int cnt = list.size();

			boolean isSpeedLimitDisabled = isTypeDisabled(HorizontItemType.SPEEDLIMIT);
			boolean isHardTrafficJamEndDisabled = isTypeDisabled(HorizontItemType.HARD_TRAFFIC_JAM_END);

			for (int i = 0; i < cnt; i++) {

				add = list.get(i);

				// Computed before the id check, so entries of any id go through the passed check.
				distanceToDestination = curDistanceToDestination - add.posOnRoute;
				Waypoint wpt = new Waypoint();

				if (curMetersToDestination > 0) {
					double diff = curMetersToDestination - distanceToDestination;
					if (diff < 0) {
						// skipping this one, we passed it already
						continue;
					} else {
						UserAttributeHelper.setDouble(wpt, "DISTANCE_TO_CURRENT_POS", diff);
					}
				}
				// Only id 0 (speed limit, value kept as the SPEEDLIM string) and id 1 (hard
				// traffic jam end) make items; other ids are ignored.
				if (add.id == 0) {
					if (!isSpeedLimitDisabled) {
						UserAttributeHelper.setString(wpt, "SPEEDLIM", add.value);

						Log.i(TAG, "addAdditionalData new item SPEEDLIMIT" + " curpos : " + add.posOnRoute + " val: " + add.value + " to destination: " + distanceToDestination);
						newItems.add(new HorizontWaypoint(HorizontItemType.SPEEDLIMIT, wpt, distanceToDestination));
					}
				} else if (add.id == 1) {
					if (!isHardTrafficJamEndDisabled) {
						Log.i(TAG, "addAdditionalData new item HARD_TRAFFIC_JAM_END" + " curpos : " + add.posOnRoute + " to destination: " + distanceToDestination);
						newItems.add(new HorizontWaypoint(HorizontItemType.HARD_TRAFFIC_JAM_END, wpt, distanceToDestination));
					}
				}
			}

			horizontList.addAll(newItems);
		}
	}

	/**
	 * Integrates the signed curvature samples with the trapezoid rule and cuts the sum into curves
	 * where the value reaches 0 or changes sign. Each finished curve of at least 30 m becomes a
	 * left or right item, classed as plain or sharp by angle, length, start speed and the road
	 * class read from the sample type.
	 */
	private void addCurveData(List<ADAData> list, double curDistanceToDestination) {

		Log.i(TAG, "addCurveData curDistanceToDestination: " + curDistanceToDestination);

		// check 2 minimum values as we need 2 values for a comparison
		if (list == null || list.size() < 2) {
			return;
		}

		// The four flags are read once before the loop, so the filter stays fixed for the whole
		// pass.
		boolean isSharpLeftCurveDisabled = isTypeDisabled(HorizontItemType.SHARP_CURVE_LEFT);
		boolean isSharpRightCurveDisabled = isTypeDisabled(HorizontItemType.SHARP_CURVE_RIGHT);
		boolean isLeftCurveDisabled = isTypeDisabled(HorizontItemType.CURVE_LEFT);
		boolean isRightCurveDisabled = isTypeDisabled(HorizontItemType.CURVE_RIGHT);

		if (isLeftCurveDisabled && isRightCurveDisabled && isSharpLeftCurveDisabled && isSharpRightCurveDisabled) {
			return;
		}

		ArrayList<HorizontWaypoint> newItems = new ArrayList<HorizontWaypoint>();

		ADAData		curve;
		ADAData		prevcurve;

		// variables for ADA curve extraction
		double		radSum				= 0.0;
		// Part of the area past a sign change that belongs to the next curve; it becomes that
		// curve's starting sum.
		double		radOffset			= 0.0;

		double		lenOffset			= 0.0;
		// Start of the running curve; lastCurveStartLen keeps the previous start, and their
		// difference gives a finished curve's length.
		double		curveStartLen		= 0.0;
		double		lastCurveStartLen	= 0.0;
		int			lastCurveStartSpeed	= 0;
		// The first sample's speed is the start speed of the first curve; later curves take the
		// speed at the sample where the previous curve ended.
		int			curveStartSpeed		= list.get(0).speed;
		double		lastValue;
		double		lastLen;
		double		value, length, diff;

		// variables for ADA curve extraction
		int			openingCnt			= 0;
		int			closingCnt			= 0;

		// variables for checking if we are outside
		// a city or on a local road.
		boolean isLocalRoad = false;
		boolean isOutsideCity = false;

		char fFRC = 'F';
		char aFRC = 'A';

		if (DEBUG) {
			// log curve data
			for (ADAData sample : list) {
				Log.v("HorizontCurveRawCSV",
						String.format(Locale.ENGLISH,"%f#%f#%d",
								sample.posOnRoute,sample.value,sample.speed));
			}
		}

		// ////////////////////////////////////////////////////////////////////////////////
		// Main Loop to concatenate curves for the route
		int cnt = list.size();
		for (int i = 1; i < cnt; i++) {
			curve = list.get(i);

			// the main difficulty comes from seeing how to merge consecutive
			// curves without checking end/start points before
			prevcurve = list.get(i - 1);
			value = curve.value;
			length = curve.posOnRoute;
			lastValue = prevcurve.value;
			lastLen = prevcurve.posOnRoute;

			String frc = curve.type;
			// The flags keep their value from the most recent sample with a non-empty type, so a
			// curve is classed by the road at the sample that closes it.
			if (!frc.isEmpty()) {
				// a first char above 'F' marks a local road,
				// an 'A' as third char marks a road outside a city
				isLocalRoad = (frc.charAt(0) > fFRC);
				isOutsideCity = (frc.charAt(2) == aFRC);
			}

			// counting closing and opening curvature values
			if (value != 0.0) {
				// Counted here and zeroed when a curve is stored, but no other line reads these
				// counters.
				if (value < lastValue)
					closingCnt++; // closing
				else
					openingCnt++;
			}

			// Offsets are per sample and stay 0 unless this step crosses zero.
			radOffset = 0.0;
			lenOffset = 0.0;
			boolean newCurve = false; // flag to store new curves

			Log.v("HorizontController", "addCurveData value: " + value + " len: " + length + " lastValue: " + lastValue + " lastLen: " + lastLen + " radSum: " + radSum + " curveStartLen: " + curveStartLen);

			// Any change from the previous sample selects one of the three cases below; an
			// unchanged value just adds a rectangle.
			diff = value - lastValue;

			// the main processing
			if (Math.abs(diff) > 0) {// changing values
				if (value == 0.0) {// curve end with 0 value - just sum up
					newCurve = true; // there is a new curve beeing ended.

					Log.d("HorizontController", "addCurveData curve end with 0");

					// Curve ends at zero: adds the triangle from lastValue down to 0. The start
					// moves to this sample, so the finished curve spans from the previous start to
					// here.
					radSum = radSum + lastValue / 2.0 * (length - lastLen);
					lastCurveStartLen = curveStartLen;
					curveStartLen = length;
				} else if (lastValue == 0.0) {// curve start with 0 value - reset
												// sum
					Log.d("HorizontController", "addCurveData curve start with 0");
					// A curve starting from zero replaces the sum with the first triangle;
					// curveStartLen stays at the last zero sample.
					radSum = value / 2.0 * (length - lastLen);

				} else {// change to greater/less value
					// curve is changing left and right and/or has parts with
					// varying curvature

					// split the last parts into new and old
					if (Math.signum(value) != Math.signum(lastValue)) {
						// is it changing signum(left/right)
						// or a reverse of curvature neccessary
						Log.d("HorizontController", "addCurveData curve change left/right or reverse");
						newCurve = true; // there is a new curve beeing ended
											// and this is the beginning of a
											// new one

						// calculate points with NULL value
						double m = diff / (length - lastLen);
						double nullValLen = -lastValue / m; // len left from
															// last to 0

						// save partial sums
						lenOffset = (length - lastLen) - nullValLen;
						radSum = radSum + lastValue / 2.0 * nullValLen;
						radOffset = value / 2.0 * lenOffset;

						// set curve start
						lastCurveStartLen = curveStartLen;
						curveStartLen = length - lenOffset;
					} else {
						// curve is continuing changing in the same direction
						// changing the curvature, this means one or more
						// reversions
						// to zero from the last value to the current
						// is simulated
						Log.d("HorizontController", "addCurveData curve change curvature");
						// Same sign, different value: adds the trapezoid of both samples over the
						// step.
						radSum = radSum + ((value - lastValue) / 2.0 + lastValue) * (length - lastLen);
					}

					Log.d("HorizontController", "addCurveData curve change diff: " + diff + " lenOffset: " + lenOffset + " radSum: " + radSum + " radOffset: " + radOffset);
				}
			} // ---------------no curve change
			else {
				// Constant value: rectangle of lastValue over the step. While the value stays 0,
				// the start keeps moving forward, so straight road does not count toward the next
				// curve.
				radSum = radSum + (length - lastLen) * lastValue;

				Log.d("HorizontController", "addCurveData curve no change radSum: " + radSum);

				if (value == 0.0) {
					curveStartLen = length;
				}
			}

			// now at the end we compute a new curve from the summmed data

			if (newCurve) {
				// saving the values from before which are the summscurved
				// parameters
				double lastCurveRadSum = radSum;
				double curveStartLenBuf = curveStartLen;

				// then switch the added up to the new start parameters for the
				// new
				// curve being
				// generated in the next loops
				radSum = radOffset;

				// we store the speeds for the start of the curve
				lastCurveStartSpeed = curveStartSpeed;
				// The ending curve keeps the old start speed; the new one starts with this
				// sample's speed.
				curveStartSpeed = curve.speed;

				// length of the finished curve
				double curveLength = curveStartLenBuf - lastCurveStartLen;

				if (DEBUG) {
					Log.i("HorizontController", "addCurveData curve change radSum: " + lastCurveRadSum + " curveLen: " + curveLength + " curveStartLen: " + curveStartLenBuf + " lastCurveStartLen: " + lastCurveStartLen);
				}

				// we only store curves, which are at least 30meters long
				if (curveLength < 30.0) {
					// A short curve is dropped after the sum and start speed have already been
					// moved to the next curve, so it is not merged into the following one.
					continue;
				}

				// The counters are zeroed only for curves that are kept.
				openingCnt = closingCnt = 0;

				// Treats the sum as radians and converts it to degrees with 180 / 3.1415; a sum of
				// 1.2 gives about 68.8.
				double curveDegree = Math.abs(180.0 * lastCurveRadSum / 3.1415);
				// Angle per meter scaled by start speed. Example: 68.8 degrees over 100 m at speed
				// 50 gives about 34.4.
				double sharpCurveFactor = curveDegree / curveLength * lastCurveStartSpeed;

				// A stored curve is placed at its start, not at the sample that closed it.
				double distanceToDestination = curDistanceToDestination - lastCurveStartLen;

				// SAVE CURVE TO GENERAL DATASTRUCTURE
				HorizontItemType type;

				// A negative sum counts as a right curve, zero or positive as left.
				boolean isRightCurve = lastCurveRadSum < 0.0;

				// Sharp only outside a city, off local roads, above 60 degrees and with a factor
				// above 15; the 68.8 degree, factor 34.4 example is sharp there and plain anywhere
				// else.
				if (!isOutsideCity || isLocalRoad || (curveDegree <= 60.0 || sharpCurveFactor <= 15.0)) {
					if (isRightCurve) {
						if (isRightCurveDisabled) {
							continue;
						}
						type = HorizontItemType.CURVE_RIGHT;
					} else {
						if (isLeftCurveDisabled) {
							continue;
						}
						type = HorizontItemType.CURVE_LEFT;
					}
				} else {
					if (isRightCurve) {
						if (isSharpRightCurveDisabled) {
							continue;
						}
						type = HorizontItemType.SHARP_CURVE_RIGHT;
					} else {
						if (isSharpLeftCurveDisabled) {
							continue;
						}
						type = HorizontItemType.SHARP_CURVE_LEFT;
					}
				}

				Waypoint wpt = new Waypoint();
				// Same passed check as the other builders, but done after the type choice, so a
				// disabled type is dropped before it.
				if (curMetersToDestination > 0) {
					double distanceToCurrentPos = curMetersToDestination - distanceToDestination;
					if (distanceToCurrentPos < 0) {
						// skipping this one, we passed it already
						continue;
					} else {
						UserAttributeHelper.setDouble(wpt, "DISTANCE_TO_CURRENT_POS", distanceToCurrentPos);
					}
				}
				// Stores the signed sum, so listeners can read the direction from ADA_CURVE_RADIUS
				// as well as from the type.
				UserAttributeHelper.setDouble(wpt, "ADA_CURVE_RADIUS", lastCurveRadSum);
				UserAttributeHelper.setDouble(wpt, "ADA_LENGTH", curveLength);
				UserAttributeHelper.setInt(wpt, "ADA_CURVE_SPEED", lastCurveStartSpeed);
				UserAttributeHelper.setDouble(wpt, "ADA_CURVE_FACTOR", sharpCurveFactor);

				Log.i("HorizontController", "addCurveData new radSum: " + lastCurveRadSum + " len: " + curveLength + " curpos : " + lastCurveStartLen + " to destination: " + distanceToDestination);
				newItems.add(new HorizontWaypoint(type, wpt, distanceToDestination));

				if (DEBUG) {
					// logging the stored curves
					Log.v("HorizontCurveCSV",
							String.format(Locale.ENGLISH,"%f#%f#%f#%f#%d#%f",
									lastCurveStartLen,curveLength,
									lastCurveRadSum,
									180.0 * lastCurveRadSum / 3.1415,
									lastCurveStartSpeed,distanceToDestination));
				}

			}

		} // ----------------profiles processing loop--------------------

		horizontList.addAll(newItems);
	}

	/**
	 * Uses the same trapezoid integration and cutting as addCurveData, applied to gradient
	 * samples. A finished section becomes a GRADIENT item only if it is at least 30 m long and its
	 * summed value is at least 30.
	 */
	private void addGradData(List<ADAData> list, double curDistanceToDestination) {
		Log.i(TAG, "addGradData curDistanceToDestination: " + curDistanceToDestination);
		// nothing to do without values
		if (list == null || list.size() < 1) {
			return;
		}

		if (isTypeDisabled(HorizontItemType.GRADIENT)) {
			return;
		}

		ArrayList<HorizontWaypoint> newItems = new ArrayList<HorizontWaypoint>();

		ADAData		grad;
		ADAData		prevgrad;

		// variables for ADA curve extraction
		double		radSum				= 0.0;
		double		radOffset			= 0.0;

		double		lenOffset			= 0.0;
		double		gradStartLen		= 0.0;
		double		lastGradStartLen	= 0.0;
		int			gradStartSpeed;
		double		lastValue;
		double		lastLen;
		double		value, length, diff;

		// ///////////////////////////////////////////////////////////////////////////////

		gradStartSpeed = list.get(0).speed;
		lastValue = list.get(0).value;
		lastLen = list.get(0).posOnRoute; // set the start pos for first curve to route begin
		boolean newGrad; // flag to store new curves

		if (DEBUG) {
			// log grad data
			for (ADAData sample : list) {
				Log.v("HorizontGradRawCSV",
						String.format(Locale.ENGLISH,"%f#%f#%d",
								sample.posOnRoute,sample.value,sample.speed));
			}
		}

		// ////////////////////////////////////////////////////////////////////////////////
		// Main Loop to concatenate curves for the route
		int cnt = list.size();
		// The loop pairs each sample with the one before it; a list with one sample produces no
		// item.
		for (int i = 1; i < cnt; i++) {
			grad = list.get(i);

			// the main difficulty comes from seeing how to merge consecutive
			// curves without checking end/start points before
			prevgrad = list.get(i - 1);
			value = grad.value;
			length = grad.posOnRoute;
			lastValue = prevgrad.value;
			lastLen = prevgrad.posOnRoute;

			radOffset = 0.0;
			lenOffset = 0.0;
			newGrad = false;

			Log.v("HorizontController", "addGradData value: " + value + " len: " + length + " lastValue: " + lastValue + " lastLen: " + lastLen + " radSum: " + radSum + " gradStartLen: " + gradStartLen);

			diff = value - lastValue;

			// the main processing
			if (Math.abs(diff) > 0) {// changing values
				if (value == 0.0) {// curve end with 0 value - just sum up
					newGrad = true; // there is a new curve beeing ended.

					Log.d("HorizontController", "addGradData curve end with 0");

					// Ends a section at zero, adding the last triangle and moving the start to
					// this sample, as in addCurveData.
					radSum = radSum + lastValue / 2.0 * (length - lastLen);
					lastGradStartLen = gradStartLen;
					gradStartLen = length;
				} else if (lastValue == 0.0) {// curve start with 0 value - reset
												// sum
					Log.d("HorizontController", "addGradData curve start with 0");
					radSum = value / 2.0 * (length - lastLen);

				} else {// change to greater/less value
					// curve is changing left and right and/or has parts with
					// varying curvature

					// split the last parts into new and old
					if (Math.signum(value) != Math.signum(lastValue)) {
						// is it changing signum(left/right)
						// or a reverse of curvature neccessary
						Log.d("HorizontController", "addGradData curve change left/right or reverse");
						newGrad = true; // there is a new curve beeing ended
										// and this is the beginning of a new one

						// calculate points with NULL value
						double m = diff / (length - lastLen);
						// Zero crossing split as in addCurveData: the part before zero closes the
						// current section, and the rest starts the next one.
						double nullValLen = -lastValue / m; // len left from
															// last to 0

						// save partial sums
						lenOffset = (length - lastLen) - nullValLen;
						radSum = radSum + lastValue / 2.0 * nullValLen;
						radOffset = value / 2.0 * lenOffset;

						// set curve start
						lastGradStartLen = gradStartLen;
						gradStartLen = length - lenOffset;
					} else {
						// curve is continuing changing in the same direction
						// changing the curvature, this means one or more
						// reversions
						// to zero from the last value to the current
						// is simulated
						Log.d("HorizontController", "addGradData gradient change direction");
						radSum = radSum + ((value - lastValue) / 2.0 + lastValue) * (length - lastLen);
					}

					Log.d("HorizontController", "addGradData grad change diff: " + diff + " lenOffset: " + lenOffset + " radSum: " + radSum + " radOffset: " + radOffset);
				}
			} // ---------------no grad change
			else {
				// Constant values add a rectangle; while the value stays 0 the start moves along
				// with it.
				radSum = radSum + (length - lastLen) * lastValue;

				Log.d("HorizontController", "addGradData grad no change radSum: " + radSum);

				if (value == 0.0) {
					gradStartLen = length;
				}
			}

			// now at the end we compute a new curve from the summed data

			if (newGrad) {
				// saving the values from before which are the summed up
				// parameters
				double lastGradRadSum = radSum;
				// Sum and end of the finished section are saved before the running sum switches to
				// the offset of the next one.
				double lastGradStartLenBuf = gradStartLen;

				// then switch the added up to the new start parameters for the
				// new curve
				radSum = radOffset;

				// we store the speeds for the start of the curve
				int lastGradStartSpeed = gradStartSpeed;
				gradStartSpeed = grad.speed;

				// length of the finished gradient
				double gradLength = lastGradStartLenBuf - lastGradStartLen;

				if (DEBUG) {
					Log.i("HorizontController", "addGradData curve change radSum: " + lastGradRadSum + " curveLen: " + gradLength + " curveStartLen: " + lastGradStartLenBuf + " lastCurveStartLen: " + lastGradStartLen);
				}

				// we skip every curve, which is shorter than 30meters
				if (gradLength < 30.0) {
					// As with curves, a dropped section still hands its offset and speed on to the
					// next section.
					continue;
				}
				// we skip every gradient with a sum less than 30
				if (lastGradRadSum < 30.0) {
					// Negative sums are below 30 too, so this check drops every section with a
					// negative sum, however large.
					continue;
				}

				// SAVE CURVE TO GENERAL DATASTRUCTURE
				double distanceToDestination = curDistanceToDestination - lastGradStartLen;

				// The item is placed at the section's start, and its DISTANCE_TO_CURRENT_POS is
				// set only when a real remaining distance is known.
				Waypoint wpt = new Waypoint();
				if (curMetersToDestination > 0) {
					double distanceToCurrentPos = curMetersToDestination - distanceToDestination;
					if (distanceToCurrentPos < 0) {
						// skipping this one, we passed it already
						continue;
					} else {
						UserAttributeHelper.setDouble(wpt, "DISTANCE_TO_CURRENT_POS", distanceToCurrentPos);
					}
				}
				UserAttributeHelper.setDouble(wpt, "ADA_GRAD_GRADIENT", lastGradRadSum);
				UserAttributeHelper.setDouble(wpt, "ADA_LENGTH", gradLength);

				Log.i("HorizontController", "addGradData new radSum: " + lastGradRadSum + " len: " + gradLength + " curpos : " + lastGradStartLen + " to destination: " + distanceToDestination);
				// The label is the integer part of the sum, formatted with the default locale;
				// 45.7 gives "45".
				newItems.add(new HorizontWaypoint(HorizontItemType.GRADIENT, wpt, distanceToDestination,String.format("%d", (int)lastGradRadSum)));

				if (DEBUG) {
					// logging the stored gradients
					Log.v("HorizontGradCSV",
							String.format(Locale.ENGLISH,"%f#%f#%f#%d#%f",
									lastGradStartLen,gradLength,
									lastGradRadSum,
									lastGradStartSpeed,distanceToDestination));
				}
			}

		} // ----------------profiles processing loop--------------------

		horizontList.addAll(newItems);
	}

	/**
	 * Returns a type only for a change from GREEN to RED or YELLOW; every other pair, and the
	 * highway flag, leave it null.
	 */
	private HorizontItemType getTypeFromFlow(FlowDataType cur, FlowDataType prev, boolean highway) {
		HorizontItemType type = null;
		switch (cur) {
			case GREEN:
				break;
			case RED:
				if (prev == FlowDataType.GREEN) {
					type = HorizontItemType.FLOW_GREEN_RED;
				}
				break;
			case YELLOW:
				if (prev == FlowDataType.GREEN) {
					type = HorizontItemType.FLOW_GREEN_YELLOW;
				}
				break;
			default:
				break;
		}
		return type;
	}

}
