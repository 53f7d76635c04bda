/*
 * Runs POI searches in the background and keeps the latest results for listeners. Navigation
 * events and a TimeoutHandler schedule searches through searchNow and startSearchingPeriodically.
 * When the timer fires, startSearch chooses around-position or along-route mode, replaces the
 * current PoiSearcher with one from the subclass factory and starts it with this manager as
 * callback. onSearchFinished either retries after an error with growing delays or stores the
 * waypoints, picks a best one and notifies listeners. During route guidance,
 * destinationInfoReceived updates each waypoint's distance and drops the ones already passed. The
 * shared state is allFoundWaypoints, currentBestWaypoint and the isSearching and manual-search
 * flags.
 */
package de.velravik.maptrip.apihelper.poi;

import android.graphics.Bitmap;

import de.velravik.android.api.Position;
import de.velravik.android.maptripapi.BaseTask;
import de.velravik.android.maptripapi.RouteComparison;
import de.velravik.android.maptripapi.Task;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.CrosswayStreetType;
import de.velravik.android.maptripapi.enums.SignpostType;
import de.velravik.android.maptripapi.enums.VehicleWarningType;
import de.velravik.maptrip.apihelper.CompareWaypointByDistance;
import de.velravik.maptrip.apihelper.FollowMeController;
import de.velravik.maptrip.apihelper.NavigationController;
import de.velravik.maptrip.apihelper.NavigationHelper;
import de.velravik.maptrip.apihelper.NavigationStateListener;
import de.velravik.maptrip.apihelper.PositionHelper;
import de.velravik.maptrip.apihelper.RouteGuidanceManager;
import de.velravik.maptrip.apihelper.UserAttributeHelper;
import de.velravik.maptrip.apihelper.WaypointHelper;
import de.velravik.util.Log;
import de.velravik.util.TimeoutHandler;
import de.velravik.util.TimeoutHandlerListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class PoiSearcherManager implements PoiSearcher.IPoiSearcherSearchFinished, NavigationStateListener {
    /**
     * Ranks found waypoints for the best pick: the smallest element under this comparator wins,
     * and when it is null the first found waypoint is used instead.
     */
    protected Comparator<? super Waypoint> currentBestWaypointComparator;
    protected Waypoint currentBestWaypoint;

    /**
     * Subclasses may overwrite this in their constructor; it is read each time the default period
     * is started, so a change applies from the next start.
     */
    protected int DEFAULT_SEARCH_PERIOD_MILLISECONDS = 1800000; // every 30 minutes
    protected int WAIT_DURATION_ON_ERROR_MILLISECONDS = 3000;
    protected int MAX_RETRIES_ON_ERROR = 50;

    private PoiSearcher currentSearcher;
    private TimeoutHandler periodicSearchTimeout = null;
    private boolean doPeriodicSearch = false;
    private boolean isSearching = false;
    private boolean isManualSearchAroundPos = false;
    /**
     * Counts down once per failed search and goes back to MAX_RETRIES_ON_ERROR after a success or
     * after the retries run out.
     */
    private int retryCountOnError = MAX_RETRIES_ON_ERROR;
    protected boolean onlyAlongRoute = false; // always search along route, except for manual searches
    protected boolean restartSearchOnCrosswayTypeChange = false; // on crossing info received, if street type changes from/to Autobahn
    /**
     * Last street type seen in crossing info; it is compared with each new one in
     * setCrosswayStreetType and is cleared when a search is not along the route.
     */
    private CrosswayStreetType crosswayStreetType = CrosswayStreetType.NO_STREET_TYPE;
    protected CopyOnWriteArrayList<Waypoint> allFoundWaypoints; // all pois found by the last search
    private List<PoiSearcherManagerListener> listeners;
    private String className = "";
    private String LOG_TAG = "";

    /**
     * The base returns true, so startSearch forces every search to be around the position unless a
     * subclass overrides this or onlyAlongRoute is set.
     */
    public boolean searchOnlyAroundPos() {// no route based search
        return true;
    }

    /**
     * Called once per search in startSearch, so each search runs on a fresh searcher and the
     * previous one is stopped first.
     */
    protected abstract PoiSearcher getNewCurrentPoiSearcher(boolean alongRoute);

    /**
     * Registering with NavigationController makes the navigation callbacks below start searches;
     * uninit is what removes the registration again.
     */
    public PoiSearcherManager() {
        allFoundWaypoints = new CopyOnWriteArrayList<Waypoint>();
        listeners = new ArrayList<PoiSearcherManagerListener>();
        className = this.getClass().getSimpleName();
        LOG_TAG = className;
        NavigationController.Instance().addListener(this);
    }

    /**
     * Stops the running searcher, leaves the navigation events, cancels the timer and drops all
     * listeners, so no callback reaches old listeners afterwards.
     */
    public void uninit() {
        if (currentSearcher != null) {
            currentSearcher.uninit();
        }
        NavigationController.Instance().removeListener(this);
        stopSearchingPeriodically();
        listeners.clear();
    }

    public boolean isSearching() {
        return isSearching;
    }

    public void addListener(PoiSearcherManagerListener listener) {
        // A null or already registered listener is ignored, so each listener is notified once per
        // event.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(PoiSearcherManagerListener listener) {
        if (listener != null && listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public void setSearchOnlyAlongRoute(boolean val) {
        onlyAlongRoute = val;
    }

    /**
     * Computes the waypoint with the smallest distance to the current GPS position each time it is
     * called, with no caching; any exception during the comparison gives null.
     */
    public Waypoint getNearestWaypoint() {
        Waypoint wpt = null;
        if (allFoundWaypoints.isEmpty()) {
            wpt = null;
        } else {
            try {
                wpt = Collections.min(allFoundWaypoints, new CompareWaypointByDistance(PositionHelper.getCurrentGpsPositionInternalProj()));
            } catch (Exception e) {
                Log.e(LOG_TAG, "getNearestWaypoint allFoundWaypoints exception");
                return null;
            }
            Log.i(LOG_TAG, "getNearestWaypoint " + WaypointHelper.getSimpleAddressString(wpt));
        }
        return wpt;
    }

    /**
     * Recomputes currentBestWaypoint from the current list, using the same rule as
     * onSearchFinished, and returns null when nothing is stored.
     */
    protected Waypoint getBestWaypoint() {
        if (!allFoundWaypoints.isEmpty()) {
            if (currentBestWaypointComparator != null) {
                currentBestWaypoint = Collections.min(allFoundWaypoints, currentBestWaypointComparator);
            } else {
                currentBestWaypoint = allFoundWaypoints.get(0);
            }
        } else {
            currentBestWaypoint = null;

        }
        return currentBestWaypoint;
    }

    /**
     * Returns the live list itself, so callers see later replacements and removals; being
     * copy-on-write, it can be iterated while entries are removed.
     */
    public List<Waypoint> getAllWaypoints() {
        return allFoundWaypoints;
    }

    public void startSearchingPeriodically() {
        startSearchingPeriodically(DEFAULT_SEARCH_PERIOD_MILLISECONDS);
    }

    public boolean isSearchingPeriodically() {
        return doPeriodicSearch;
    }

    protected void startSearchingPeriodically(int searchPeriod) {
        // Does nothing while follow-me route guidance is active. Otherwise it leaves manual mode
        // and arms the shared timer with the given period.
        if (!FollowMeController.Instance().isRouteGuidanceActive()) {
            Log.i(LOG_TAG, "startSearchingPeriodically " + searchPeriod);
            isManualSearchAroundPos = false;
            doPeriodicSearch = true;
            initTimer();
            periodicSearchTimeout.start(searchPeriod);
        }
    }

    /**
     * One handler is reused for periodic, delayed and retry searches; its timeout runs a search
     * chosen by context. Repetition comes from onSearchFinished starting the timer again after a
     * result.
     */
    private void initTimer() {
        if (periodicSearchTimeout == null) {
            periodicSearchTimeout = new TimeoutHandler(className, new TimeoutHandlerListener() {
                public void timeout() {
                    searchDependendOnContext();
                }
            });
        }
    }

    public void stopSearchingPeriodically() {
        Log.i(LOG_TAG, "stopSearchingPeriodically");

        // The handler is reset and dropped, so the next start builds a new one through initTimer.
        doPeriodicSearch = false;
        if (periodicSearchTimeout != null) {
            periodicSearchTimeout.reset();
            periodicSearchTimeout = null;
        }
    }

    protected void searchNow() {
        // A delay of 1 ms makes the search run through the timer callback instead of inside the
        // calling method.
        searchNow(1);
    }

    // triggers a search after the given delay
    private void searchNow(int delay) {
        if (!FollowMeController.Instance().isRouteGuidanceActive()) {
            Log.i(LOG_TAG, "searchNow " + delay);
            initTimer();
            periodicSearchTimeout.start(delay);
        }
    }

    private boolean searchDependendOnContext() {
        // A search is along the route exactly when RouteGuidanceManager reports active route
        // guidance; startSearch may still override this.
        return startSearch(RouteGuidanceManager.Instance().isRouteGuidanceActive());
    }

    public void triggerManualSearchAroundPos() {
        // Periodic mode stops and manual mode is set, so startSearch ignores onlyAlongRoute and
        // the crossing and destination callbacks leave the results alone. The search starts at
        // once, without the timer.
        stopSearchingPeriodically();
        isManualSearchAroundPos = true;
        startSearch(false);
    }

    public boolean wasManualSearchActive() {
        return isManualSearchAroundPos;
    }

    private boolean startSearch(boolean alongRoute) {
        // The two overrides are applied in this order, so onlyAlongRoute wins. For example, with
        // searchOnlyAroundPos true and onlyAlongRoute true outside manual mode, the search still
        // runs along the route.
        if (searchOnlyAroundPos()) { // no route based search enabled
            alongRoute = false;
        }

        if (onlyAlongRoute && !isManualSearchAroundPos) {
            alongRoute = true;
        }
        Log.i(LOG_TAG, "startSearch along Rout:" + alongRoute);

        if (!alongRoute) {// independed of route, we need no streettype
            crosswayStreetType = CrosswayStreetType.NO_STREET_TYPE;
        }

        if (currentSearcher != null) {
            // A stopped searcher reports back with null waypoints and a null error, which
            // onSearchFinished treats as a cancel.
            currentSearcher.stopSearch();
        }

        currentSearcher = getNewCurrentPoiSearcher(alongRoute);
        // isSearching takes the searcher's start result, and listeners get onPoiSearchStarted
        // whether or not the start succeeded.
        isSearching = currentSearcher.startSearch(this);
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onPoiSearchStarted();
        }
        return isSearching;
    }

    public void onSearchFinished(Iterable<Waypoint> wpts, boolean alongRoute, ApiError err) {
        Log.i(LOG_TAG, "onSearchFinished err " + err);
        // wpts == null and err == null in case that search was canceled
        if (wpts == null && err == null) {
            isSearching = false;
            Log.i(LOG_TAG, "onSearchFinished stopped manually, new search already running ");
        } else if (wpts == null || err != ApiError.OK) {
            if (retryCountOnError > 0) {
                retryCountOnError--;
                Log.e(LOG_TAG, "onSearchFinished ERROR RETRY");
                Random r = new Random();
                // Waits 500 to 2999 ms at first; the wait becomes 10000 ms from the 31st failure
                // and 20000 ms from the 41st. The 51st failure finds the count at 0 and falls
                // through to the notification below.
                int period = r.nextInt(WAIT_DURATION_ON_ERROR_MILLISECONDS - 500) + 500;
                if (retryCountOnError < 10) {
                    period = 20000;
                } else if (retryCountOnError < 20) {
                    period = 10000;
                }
                // Retries go through startSearchingPeriodically, which switches periodic mode on
                // and does nothing while follow-me route guidance is active.
                startSearchingPeriodically(period);
                return;
            }
            // all retries used up
            retryCountOnError = MAX_RETRIES_ON_ERROR;
            for (PoiSearcherManagerListener lis : listeners) {
                // err can be OK here when the searcher returned no waypoints with an OK code.
                lis.onPoiSearchError(err);
            }
            isSearching = false; //!! must be set to false before startSearchingPeriodically
            // After the retries run out, searching resumes on the default period.
            startSearchingPeriodically();

        } else {
            isSearching = false; //!! so we can start search before onNewPois is called
            retryCountOnError = MAX_RETRIES_ON_ERROR;

            // Only periodic mode schedules the next search, so a one-off search from searchNow
            // does not start repeating.
            if (doPeriodicSearch) {
                startSearchingPeriodically(DEFAULT_SEARCH_PERIOD_MILLISECONDS);
            }

            // Each successful search replaces the whole result set rather than merging with the
            // old one.
            allFoundWaypoints.clear();
            currentBestWaypoint = null;

            for (Waypoint wpt : wpts) {
                double dist = wpt.getDistance();
                // Stores the searcher's distance as the starting value of the attribute that
                // destinationInfoReceived later recomputes along the route.
                UserAttributeHelper.setDouble(wpt, "DISTANCE_TO_CURRENT_POS", dist);
                allFoundWaypoints.add(wpt);
            }

            // calculate current best wpt if possible
            if (!allFoundWaypoints.isEmpty()) {
                if (currentBestWaypointComparator != null) {
                    currentBestWaypoint = Collections.min(allFoundWaypoints, currentBestWaypointComparator);
                } else {
                    currentBestWaypoint = allFoundWaypoints.get(0);
                }
            }
            Log.i(LOG_TAG, "onNewPois onSearchFinished ");
            for (PoiSearcherManagerListener lis : listeners) {
                // Listeners get the category of the searcher that produced these results.
                lis.onNewPois(alongRoute, currentSearcher.getPoiCategory());
            }
        }
    }

    private void setCrosswayStreetType(CrosswayStreetType streetType) {
        // Manual searches are not restarted by street type changes.
        if (isManualSearchAroundPos) {
            return;
        }

        if (crosswayStreetType != streetType) {
            // A restart happens only on a change to or from HIGHWAY: NO_STREET_TYPE to HIGHWAY
            // restarts, HIGHWAY to any other type restarts, and a change between two non-highway
            // types only records the new type.
            if (streetType == CrosswayStreetType.HIGHWAY || crosswayStreetType == CrosswayStreetType.HIGHWAY) {
                if (restartSearchOnCrosswayTypeChange) {
                    searchNow();
                }
            }
            crosswayStreetType = streetType;
        }
    }

    // NAV state
    public void routeCalculationResult(boolean alternative, ApiError iErrCode) {
    }

    public void routeProgress(BaseTask iTask) {
    }

    public void navigationStarted() {
        // In simulation the search waits 5000 ms instead of 1 ms.
        if (NavigationController.Instance().isSimulation()) {
            searchNow(5000);
        } else {
            searchNow();
        }
    }

     public void onNewMPP() {
		// A new MPP triggers an immediate search.
		searchNow();
	}

	public void onNavigationStopped() {
        // In simulation the search waits 2000 ms instead of 1 ms.
        if (NavigationController.Instance().isSimulation()) {
            searchNow(2000);
        } else {
            searchNow();
        }
    }

    public void routeUpdateNewRoute() {
        searchNow();
    }

    public void routeUpdate(RouteComparison routeComparison) {
    }

    public void destinationReached(int legIndex) {
        // Reaching an intermediate destination does not search; only the last one does.
        if (NavigationHelper.isLastDestinationReached(legIndex)) {
            searchNow();
        }
    }

    public void rerouting(Task<Void> currentRouteCalculationTask) {
    }

    public void reroutingFinished(BaseTask iTask) {
        // A finished reroute searches again so the results follow the new route.
        searchNow();
    }

    public void signpostReceived(String signpostText, SignpostType signpostType, Bitmap bitmap) {
    }

    public void crossingInfoReceived(String currentStreet, String nextStreet, String iNextStreetPictoFilename, CrosswayStreetType streetType, double distanceToCrossing) {
        // Street types arrive here only through crossing info.
        setCrosswayStreetType(streetType);
    }

    public void destinationInfoReceived(final double separationTimeInSeconds, double separationDistanceInMeters, double separationEnergyInJoule) {

        // Distances are only updated for results from route guidance outside manual mode, and not
        // while a new search is running, which will replace the list anyway.
        if (isManualSearchAroundPos || !NavigationController.Instance().isRouteGuidanceActive() || allFoundWaypoints.isEmpty() || isSearching) {
            return;
        }

        if (separationDistanceInMeters < 0) { // ignore negative distances
            return;
        }

        // remove already passed poi waypoints from list and calc distance from wpt to actual pos
        double dist = 0;
        double wptDistanceToDestination;
        List<Waypoint> passedPoiWpts = new ArrayList<Waypoint>();
        for (Waypoint nextWpt : allFoundWaypoints) {
            wptDistanceToDestination = WaypointHelper.getDistanceToDestination(nextWpt);
            // The distance ahead is the remaining route distance minus the waypoint's own distance
            // to the destination. With 10000 m left, a waypoint 7000 m before the destination is
            // 3000 m ahead, and one 12000 m before it gives -2000 m and counts as passed.
            dist = separationDistanceInMeters - wptDistanceToDestination;
            UserAttributeHelper.setDouble(nextWpt, "DISTANCE_TO_CURRENT_POS", dist);
            // A waypoint whose distance to the destination is 0 or less is never treated as
            // passed.
            if ((wptDistanceToDestination > separationDistanceInMeters) && (wptDistanceToDestination > 0)) {
                passedPoiWpts.add(nextWpt);
            }
        }

        if (!passedPoiWpts.isEmpty()) {
            Log.i(LOG_TAG, "destinationInfoReceived remove passed waypoints");
            // A passed best waypoint is cleared here but not replaced; getBestWaypoint computes a
            // new one.
            if (passedPoiWpts.contains(currentBestWaypoint)) {
                currentBestWaypoint = null;
            }
            allFoundWaypoints.removeAll(passedPoiWpts);
            // Listeners first get onNewPois for the smaller list, then onPassedPois with the
            // removed waypoints.
            for (PoiSearcherManagerListener lis : listeners) {
                lis.onNewPois(true, currentSearcher.getPoiCategory());
            }
            for (PoiSearcherManagerListener lis : listeners) {
                lis.onPassedPois(passedPoiWpts);
            }
        }
    }

    public void speedLimitReceived(double nextSpeedLimitInKph) {
    }

    public void vehicleWarningReceived(VehicleWarningType restrictionType, double restrictionValue) {
    }

    public void laneInfoReceived(String allArrows, String dividerArrow, String relevantArrows) {
    }

    public void beforeAdviceStarts(String speechIndependentSentence, String additionalAdviceInfo, String sentence) {
    }

    public void corridorInfoReceived(Position currentPos, double currentHeading, Position matchedPos, double matchedHeading, Position destinationPos, double destinationHeading,
                                     double matchedDistanceInMeters, double destinationDistanceInMeters, int laneWidthInMeters) {
    }

    public void referenceRouteStarted(ApiError apiError) {
    }

    public void openLRRouteStarted(ApiError apiError) {
    }

    public void onRouteCalculationStarted() {
    }

}
