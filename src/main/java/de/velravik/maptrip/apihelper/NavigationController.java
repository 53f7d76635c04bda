/*
 * Keeps one shared controller that calculates routes with the Navigation API, starts real or
 * simulated guidance, and passes API callbacks on to registered NavigationStateListeners. Each
 * start method pauses follow-me guidance, hides and drops the previous Navigation, stops any
 * running guidance and builds a new Navigation with an itinerary. It then tells listeners
 * calculation has started and stores the returned Task in one of several fields. When a task ends,
 * finishedTask matches it against those fields to decide whether to show the route, start guidance
 * or report a result. onApiInit must run after API init, or the NavigationListener callbacks at
 * the end never arrive.
 */
package de.velravik.maptrip.apihelper;

import android.content.Context;
import android.graphics.Bitmap;

import de.velravik.android.api.Position;
import de.velravik.android.api.extension.ApiTask;
import de.velravik.android.maptripapi.Api;
import de.velravik.android.maptripapi.BaseTask;
import de.velravik.android.maptripapi.Gps;
import de.velravik.android.maptripapi.Itinerary;
import de.velravik.android.maptripapi.Mapviewer;
import de.velravik.android.maptripapi.Navigation;
import de.velravik.android.maptripapi.NavigationListener;
import de.velravik.android.maptripapi.RouteComparison;
import de.velravik.android.maptripapi.Task;
import de.velravik.android.maptripapi.TaskListener;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.CrosswayStreetType;
import de.velravik.android.maptripapi.enums.NavRouteStatistic;
import de.velravik.android.maptripapi.enums.RouteGuidanceToRouteMode;
import de.velravik.android.maptripapi.enums.RoutingMode;
import de.velravik.android.maptripapi.enums.SignpostType;
import de.velravik.android.maptripapi.enums.VehicleWarningType;
import de.velravik.maptrip.enums.MapviewerActionOnGps;
import de.velravik.maptripapplib.R;
import de.velravik.settings.AppSettingsManager;
import de.velravik.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;

public class NavigationController implements RouteGuidanceController, NavigationListener, TaskListener
{
	/**
	 * Created on the first Instance() call and set back to null by reset().
	 */
	private static NavigationController instance;	
	private Navigation nav;
	/**
	 * Static, so it outlives a controller instance; it is cleared by reset(), stopRouteGuidance()
	 * and a final destinationReached().
	 */
	private static Itinerary itinerary = null;
	private static boolean hasSetFirstTimeBlaulichtRoutingOn = false;
	
	/**
	 * Route colour channels stay 0 until initRouteColors runs; only the calcNavigationTask branch
	 * of finishedTask uses them.
	 */
	private int routeColorR;
	private int routeColorB;
	private int routeColorG;
	private int routeAltColorR;
	private int routeAltColorB;
	private int routeAltColorG;
	
	/**
	 * finishedTask compares each finished task with these handles using equals, and the matching
	 * handle picks what happens next.
	 */
	private Task<Void> calcNavigationTask = null;
	private Task<Void> itineraryNavigationTask = null;
	private Task<Void> evacutateNavigationTask = null;
	private Task<Void> startNavigationTask = null;
	private Task<Void> openLRNavigationTask = null;
	private Task<Void> refRouteNavigationTask = null;
	
	/**
	 * Set to true only by calcEvacuateNavigation; finishedTask then draws the calculated route on
	 * the map.
	 */
	private boolean doShowRoute = false;
	/**
	 * doSimulateRoute picks simulated or real guidance once a calculation finishes, while
	 * lastRouteSimulation is what isSimulation() reports.
	 */
	private boolean doSimulateRoute = false;
	private boolean lastRouteSimulation;
	private boolean routeCalculating = false;
	private boolean isOpenLrCalculated = false;
	private boolean isRefRouteCalculated = false;
	private boolean blockedRoute = false;
	/**
	 * Set by the rerouting callback and cleared after the next finishedTask has told listeners
	 * that rerouting finished.
	 */
	private boolean isRerouting = false;
	
	protected boolean isActive = false;
	protected boolean isNavigationToFuelstation = false;
	
	/**
	 * Both hold -1 after resetCurrentValues, which every start method and stopRouteGuidance call,
	 * until a setter stores a new value.
	 */
	private double currentDestinationTime;
	private double currentDestinationLength;
	
	/**
	 * These objects are never replaced; ItineraryHelper.getStartAndDestination fills them in
	 * place, so a caller holding the returned Position sees later updates.
	 */
	private Position lastStartPos = new Position();
	private Position lastDestinationPos = new Position();
	
	private Waypoint destination;
	
	/**
	 * A CopyOnWriteArrayList, so listeners can add or remove themselves during a notification loop
	 * without a ConcurrentModificationException.
	 */
	private CopyOnWriteArrayList<NavigationStateListener> listener = null;
	
	private NavigationController()
	{
		listener = new CopyOnWriteArrayList<NavigationStateListener> ();
		reInit();
	}

	public static NavigationController Instance()
	{
		// Lazy creation with no locking, so the first call builds the controller with an empty
		// listener list.
		if (instance == null)
			instance = new NavigationController();
		return instance;
	}
	
	public static void reset() {
		// Drops the static itinerary and the singleton, so the next Instance() call returns a
		// fresh controller with no listeners and no Navigation.
		itinerary = null;
		instance = null;
	}
	
	public void initRouteColors(Context ctx)
	{
		// Reads six integer resources, three channels for the main route colour and three for the
		// alternative colour.
		routeColorR = ctx.getResources().getInteger(R.integer.map_route_color_r);
		routeColorB = ctx.getResources().getInteger(R.integer.map_route_color_b);
		routeColorG = ctx.getResources().getInteger(R.integer.map_route_color_g);
		
		routeAltColorR = ctx.getResources().getInteger(R.integer.map_route_alt_color_r);
		routeAltColorB = ctx.getResources().getInteger(R.integer.map_route_alt_color_b);
		routeAltColorG = ctx.getResources().getInteger(R.integer.map_route_alt_color_g);
	}
	
	/**
	 * Method needs to be called after API-Init!
	 */
	public void onApiInit() {
		// Registers this controller for guidance callbacks such as navigationStarted and
		// destinationReached.
		Navigation.registerNavigationListener(this);
	}
	
	public void reInit()
	{
		lastRouteSimulation = false;
	}
	
	public void addListener(NavigationStateListener navListener)
	{
		// A listener that is already present is ignored, so each listener gets each event once.
		if (!listener.contains(navListener))
			listener.add(navListener);
	}
	
	public void removeListener(NavigationStateListener navListener)
	{
		if (listener.contains(navListener))
			listener.remove(navListener);
	}
	
	public CopyOnWriteArrayList<NavigationStateListener> getListeners()
	{
		return listener;
	}
	
	public Itinerary getCurrentItinerary()
	{
		return itinerary;
	}
	
	public Itinerary getCurrentItineraryWithoutReachedStations()
	{
		// Reads the itinerary from the live Navigation rather than the static field, and returns
		// null when no Navigation exists.
		return nav==null?null:ItineraryHelper.getItineraryWithoutReachedIgnoredStations(nav.getItinerary());
	}
	
	public void setCurrentItinerary(Itinerary itn)
	{
		itinerary = itn;
	}
	
	public void setCurrentDestinationTime(double val)
	{
		currentDestinationTime = val;
	}
	
	public void setCurrentDestinationLength(double val)
	{
		currentDestinationLength = val;
	}
	
	public double getCurrentDestinationTime()
	{
		return currentDestinationTime;
	}
	
	public double getCurrentDestinationLength()
	{
		return currentDestinationLength;
	}
	
	public Position getLastStart()
	{
		return lastStartPos;
	}
	
	public Position getLastDestination()
	{
		return lastDestinationPos;
	}
	
	private void resetCurrentValues()
	{
		currentDestinationLength = -1;
		currentDestinationTime = -1;
	}
	
	public Navigation getNavigation()
	{
		return nav;
	}
	
	private void releaseNavigation()
	{
		// Only hides the route and drops the reference; running guidance is stopped separately by
		// the callers.
		if (nav != null)
		{
			Mapviewer.hideRoute(nav);
			nav = null;
		}
	}
	
	public Waypoint getItineraryNextDestination()
	{
		if (nav == null)
			return null;
		
		Itinerary itn = nav.getItinerary();
		
		return ItineraryHelper.getNextDestination(itn);
	}
	
	public boolean isOffboardRoute()
	{
		boolean ret = false;
		if (nav != null)
		{
			// Reads the OFFBOARD_BOOL route statistic, where a value of 1 means true; with no
			// Navigation the result is false.
			int routeOffboard = nav.getRouteStatistic(NavRouteStatistic.OFFBOARD_BOOL, 0, 1);
			
			ret = routeOffboard==1;
		}
		
		return ret;
	}
	
	public void startEvacuateRoute(int seconds)
	{
		Log.i("NavigationController", "startEvacuateRoute");
		setNavigationToFuelstation(false);
		// The getaway radius is set globally before calculation; start and destination are both
		// the current GPS position, and the API builds a route that leaves that radius.
		Navigation.setRouteGetawayRadiusSecs(seconds);
		Itinerary itn = new Itinerary(); 
		// Once calculation succeeds, guidance starts through the itineraryNavigationTask branch of
		// finishedTask.
		itn.appendWaypoint(Waypoint.createCurrentGPSPosWaypoint());
		itn.appendWaypoint(Waypoint.createCurrentGPSPosWaypoint());
		
		startEvacuateNavigation(itn);		
	}
	
	public void calcEvacuateRoute(int seconds)
	{
		Log.i("NavigationController", "startEvacuateRoute");
		setNavigationToFuelstation(false);
		// Same set-up as startEvacuateRoute, but the route is only calculated and shown; guidance
		// is not started.
		Navigation.setRouteGetawayRadiusSecs(seconds);
		Itinerary itn = new Itinerary(); 
		itn.appendWaypoint(Waypoint.createCurrentGPSPosWaypoint());
		itn.appendWaypoint(Waypoint.createCurrentGPSPosWaypoint());
		
		calcEvacuateNavigation(itn);		
	}
	
	private void updateCurrentDestination(Navigation navigation)
	{
		if (navigation != null)
		{
			// Caches the next unreached destination of the navigation's itinerary, so
			// getCurrentDestination() can answer without querying the API.
			Itinerary itn = navigation.getItinerary();
			destination = ItineraryHelper.getNextDestination(itn);
		}
	}

	private void startEvacuateNavigation(Itinerary itinerary)
	{
		Log.i("NavigationController", "startEvacuateNavigation");
		// Any follow-me guidance is paused and listeners are told the current guidance stopped
		// before a new route replaces it.
		if (FollowMeController.Instance().isRouteGuidanceActive())
			FollowMeController.Instance().pauseFollowMeRoute();
		if (RouteGuidanceManager.Instance().isRouteGuidanceActive() && listener != null) {
			for (NavigationStateListener list : listener)
				list.onNavigationStopped();
		}
		
		lastRouteSimulation = false;
		
		Log.i("NavigationController", "startEvacuation");			
		resetCurrentValues();
		
		if (nav != null)
		{
			Mapviewer.hideRoute(nav);
			nav = null;
		}
		
		// Guidance is stopped globally before a new Navigation is built, so two guidances never
		// run at once.
		if (isActive)
		{
			Log.i("NavigationController", "startEvacuation isActive stopNavigation");		
			Navigation.stopNavigation();
		}			
		
		nav = new Navigation();
		
		nav.setItinerary(itinerary);
		
		routeCalculating = true;
		doSimulateRoute = false;
		
		// This controller receives the task callbacks, so the result comes back through
		// finishedTask.
		nav.registerTaskListener(this);
		for(NavigationStateListener list: listener)
			list.onRouteCalculationStarted();			

		// The task is stored as itineraryNavigationTask, so a successful getaway route starts
		// guidance just as an itinerary route does.
		itineraryNavigationTask= nav.calculateGetawayRoute();
	}
	
	private void calcEvacuateNavigation(Itinerary itinerary)
	{
		Log.i("NavigationController", "startEvacuateNavigation");
		if (FollowMeController.Instance().isRouteGuidanceActive())
			FollowMeController.Instance().pauseFollowMeRoute();
		if (RouteGuidanceManager.Instance().isRouteGuidanceActive() && listener != null) {
			for (NavigationStateListener list : listener)
				list.onNavigationStopped();
		}
		
		lastRouteSimulation = false;
		
		Log.i("NavigationController", "startEvacuation");			
		resetCurrentValues();
		
		if (nav != null)
		{
			Mapviewer.hideRoute(nav);
			nav = null;
		}
		
		if (isActive)
		{
			Log.i("NavigationController", "startEvacuation isActive stopNavigation");		
			Navigation.stopNavigation();
		}			
		
		nav = new Navigation();
		
		nav.setItinerary(itinerary);
		
		routeCalculating = true;
		doSimulateRoute = false;
		
		nav.registerTaskListener(this);
		for(NavigationStateListener list: listener)
			list.onRouteCalculationStarted();			

		// Makes finishedTask draw the route in the configured colour instead of starting guidance.
		doShowRoute = true;
		calcNavigationTask = nav.calculateGetawayRoute();
	}

	public void startItineraryNavigation(Itinerary itinerary, boolean simulateRoute)
	{
		Log.i("NavigationController", "startItineraryNavigation");
		// A null itinerary does nothing: no listener is notified and the current Navigation is
		// kept.
		if (itinerary != null)
		{
			if (FollowMeController.Instance().isRouteGuidanceActive())
				FollowMeController.Instance().pauseFollowMeRoute();
			if (RouteGuidanceManager.Instance().isRouteGuidanceActive() && listener != null) {
				for (NavigationStateListener list : listener)
					list.onNavigationStopped();
			}
			
			Log.i("NavigationController", "startItineraryNavigation with itn");
			lastRouteSimulation = simulateRoute;		
			
			Log.i("NavigationController", "startItineraryNavigation with itn on GL");			
			resetCurrentValues();
			
			if (nav != null)
			{
				Mapviewer.hideRoute(nav);
				nav = null;
			}
			
			if (isActive)
			{
				Log.i("NavigationController", "startItineraryNavigation isActive stopNavigation");		
				Navigation.stopNavigation();
			}			
			
			nav = new Navigation();
			
			nav.setItinerary(itinerary);
			
			// Writes the itinerary's start and end into lastStartPos and lastDestinationPos in
			// place.
			ItineraryHelper.getStartAndDestination(itinerary, lastStartPos, lastDestinationPos);
			
			routeCalculating = true;
			doSimulateRoute = simulateRoute;
			
			// This anonymous listener forwards progress and completion just as this class's own
			// TaskListener methods do.
			nav.registerTaskListener(new TaskListener() {
				@Override
				public void taskProgress(BaseTask task) {
					if (listener != null) {
						for(NavigationStateListener list: listener)
							list.routeProgress(task);
					}
						
				}
				
				@Override
				public void taskFinished(BaseTask task) {
					finishedTask(task);
				}
			});

			for(NavigationStateListener list: listener) {
				list.onRouteCalculationStarted();
			}

			// When this task finishes with an accepted result, finishedTask calls
			// startNavigation(doSimulateRoute).
			itineraryNavigationTask= nav.calculateRoute();
		}
	}
	
	public boolean startNavigation(boolean simulateRoute)
	{
		if (FollowMeController.Instance().isRouteGuidanceActive())
			FollowMeController.Instance().pauseFollowMeRoute();
		if (RouteGuidanceManager.Instance().isRouteGuidanceActive() && listener != null) {
			for (NavigationStateListener list : listener)
				list.onNavigationStopped();
		}
		
		Log.i("NavigationController", "startNavigation simulate  " + simulateRoute);
			
		Log.i("NavigationController", "startNavigation on GL");
		
		resetCurrentValues();
		
		Log.i("NavigationController","startNavigation 1");
		boolean started = false;
		
		// Works on the already calculated Navigation; without one it starts nothing and returns
		// false.
		if (nav != null)
		{
			started = true;
			Log.i("NavigationController","startNavigation 4");
			ItineraryHelper.getStartAndDestination(nav.getItinerary(), lastStartPos, lastDestinationPos);
			Log.i("NavigationController","startNavigation 5");
			lastRouteSimulation = simulateRoute;
			Log.i("NavigationController","startNavigation 6");
			updateCurrentDestination(nav);
			Log.i("NavigationController","startNavigation 7");
			// The drawn route is hidden before guidance starts.
			Mapviewer.hideRoute(nav);
			Log.i("NavigationController","startNavigation 8");
			if (simulateRoute)
			{
				Log.i("NavigationController","startNavigation 9");
				// The simulated vehicle speed comes from the app settings and must be set before
				// simulation starts.
				Gps.setGPSSimulationSpeed(AppSettingsManager.Instance().getSimulationSpeed());
				Log.i("NavigationController","startNavigation 10");
				nav.startSimulatedNavigation();
			}
			else
			{
				Log.i("NavigationController","startNavigation 11");
				nav.startNavigation();
			}
			Log.i("NavigationController", "startNavigation on GL end");	
		}
		else
		{
			Log.i("NavigationController","startNavigation 3");
		}
		return started;
	}
	
	public boolean isBlockedRoute()
	{
		return blockedRoute;
	}
	
	public void blockRouteAhead(int meters)
	{
		if (nav != null)
		{
			// Asks the API to block the route ahead; if the length is OUT_OF_RANGE, it is halved
			// while it is above 100 m and tried again.
			ApiError error = Navigation.blockRouteAhead(meters);
			
			if (error == ApiError.OUT_OF_RANGE)
			{
				int length = meters;
				// Example: 1000 m fails, then 500, 250, 125 and 62 m are tried; after 62 the loop
				// stops, so the last try can be under 100 m.
				while (error == ApiError.OUT_OF_RANGE && length > 100 )
				{
				    length /= 2;
					error = Navigation.blockRouteAhead(length);
				}
			}
			// The route counts as blocked only if the last attempt returned OK.
			blockedRoute = error==ApiError.OK; 
		}
	}
	
	public void removeBlockedRouteAhead()
	{
		// The API is called only when this controller set the block itself.
		if (blockedRoute)
		{
			blockedRoute = false;
			Navigation.removeBlockedRouteAhead();
		}
	}
	
	@Override
	public void stopRouteGuidance()
	{
		Log.i("NavigationController", "stopRouteGuidance");
		
		// The block is removed while guidance still runs; then the local state is cleared, the
		// route hidden and guidance stopped globally.
		removeBlockedRouteAhead();
		
		destination = null;
		isActive = false;
		routeCalculating = false;
		itinerary = null;	
		isOpenLrCalculated = false;
		isRefRouteCalculated = false;
		isNavigationToFuelstation = false;
		
		resetCurrentValues();
		
		releaseNavigation();
		
		Navigation.stopNavigation();
		
		if (listener != null)
		{
			for(NavigationStateListener list: listener)
				list.onNavigationStopped();
		}
		// After stopping, the map goes back to following the vehicle with the car icon.
		GpsHelper.Instance().setMapviewerActionOnGps(MapviewerActionOnGps.CENTER_MAP_AND_SHOW_CAR_ICON);
		ItineraryHelper.deleteTemporaryItinerary();
	}
	
	public boolean isRouteCalculating()
	{
		return routeCalculating;
	}
	
	public void setDestination(Waypoint dest)
	{
		destination = dest;
	}
	
	public Waypoint getCurrentDestination()
	{
		return destination;
	}

	@Override
	public boolean isSimulation() {
		return lastRouteSimulation;
	}
	
	@Override
	public void taskProgress(BaseTask task) {
		if (listener != null)
		{
			for (NavigationStateListener list: listener)
				list.routeProgress(task);
		}
	}

	@Override
	public void taskFinished(BaseTask task) {
		finishedTask(task);
	}
	
	private void finishedTask(BaseTask task) {
		boolean routeOK = false;
		
		// The branches below use separate if statements, and a reroute that finishes runs the
		// rerouting block at the end as well.
		Log.i("NavigationController","finishedTask 1 " + task.getReturnValue());
		
		if (calcNavigationTask!= null && task.equals(calcNavigationTask))
		{
			Log.i("NavigationController", "calcNavigationTask");			
			ApiError error = calcNavigationTask.getReturnValue();
			
			// Only an OK result or one of the route warnings accepted by isRouteOK counts as
			// success.
			routeOK = isRouteOK(error);
			
			if (!routeOK)
			{
				routeCalculating = false;					
			}

			routeCalculating = false;
			if (routeOK && doShowRoute)
			{
				// Packs the channels as RGBA with full alpha; for example R=0, G=128, B=255 gives
				// 0x0080FFFF, that is 8454143.
				long color = (routeColorR << 24) + (routeColorG << 16) + (routeColorB << 8) + 255;
				Log.i("NavigationController", "finishedTask 6");
				ApiError err = Mapviewer.showRoute(nav, color, color);
				
				Log.i("Navigation", " " + err);
			}
			
			if (listener != null)
			{
				for(NavigationStateListener list: listener)
				{
					Log.i("NavigationController","finishedTask 7");
					// Listeners get the result whatever it is, so they can show errors as well as
					// success.
					list.routeCalculationResult(false, error);
				}
			}

			Log.i("NavigationController", "calcNavigation on GL end error: " + error);	
		}
		if (itineraryNavigationTask!= null && task.equals(itineraryNavigationTask))
		{
			Log.i("NavigationController", "itineraryNavigationTask");
			ApiError error = task.getReturnValue();
			routeOK = isRouteOK(error);
			if (!routeOK)
			{
				this.routeCalculating = false;					
			}
			
			// Listeners hear the calculation result before guidance starts.
			if (listener != null)
			{
				for(NavigationStateListener list: listener)
				{
					Log.i("NavigationController","finishedTask 10");
					list.routeCalculationResult(false, error);
				}
			}
			
			if (routeOK)
			{
				Log.i("NavigationController","finishedTask 11");
				routeCalculating = false;
				// Guidance starts on the Navigation just calculated, simulated or real as the
				// start request asked.
				startNavigation(doSimulateRoute);
				Log.i("NavigationController","finishedTask 12");
				GpsHelper.Instance().setMapviewerActionOnGps(MapviewerActionOnGps.CENTER_MAP_AND_SHOW_CAR_ICON);
				Log.i("NavigationController","finishedTask 13");				
				isActive = true;
			}
		}
		
		if (startNavigationTask!= null && task.equals(startNavigationTask))
		{
			Log.i("NavigationController", "startNavigationTask");
			
			boolean startOK = true;			
			ApiError error = task.getReturnValue();
			
			startOK = isRouteOK(error);
			
			if (!startOK)
			{
				routeCalculating = false;
			}
			
			// Guidance is started here even when startOK is false. Only routeCalculating reflects the
			// failure.
			if (doSimulateRoute)
			{
				Log.i("NavigationController","finishedTask 16");
				nav.startSimulatedNavigation();
			}
			else
			{
				Log.i("NavigationController","finishedTask 17");
				nav.startNavigation();
			}
			
			Log.i("NavigationController","finishedTask 18");
			GpsHelper.Instance().setMapviewerActionOnGps(MapviewerActionOnGps.CENTER_MAP_AND_SHOW_CAR_ICON);
			
			isActive = true;
		}
		if (openLRNavigationTask!= null && task.equals(openLRNavigationTask))
		{
			Log.i("NavigationController", "openLRNavigationTask");	
			// The OpenLR route is marked as calculated before guidance starts, even if starting
			// then fails.
			isOpenLrCalculated = true;
			ApiError err;
			if (!doSimulateRoute)
				err = nav.startNavigation();
			else
				err = nav.startSimulatedNavigation();
			
			// isActive becomes true only if the guidance start is accepted; listeners receive the
			// start error either way.
			boolean ok = isRouteOK(err);
			
			if (ok)
				isActive = true;
			
			routeCalculating = false;
			
			for(NavigationStateListener l: this.listener)
			{
				l.openLRRouteStarted(err);
			}
		}
		if (evacutateNavigationTask!= null && task.equals(evacutateNavigationTask))
		{
			
		}
		if (refRouteNavigationTask != null && task.equals(refRouteNavigationTask))
		{			
			Log.i("NavigationController", "refRouteNavigationTask");			
			isRefRouteCalculated = true;

			// If guidance is already active, the method returns here, which also skips the
			// rerouting notification below.
			if (isActive)
				return;
			
			ApiError err;
			if (!doSimulateRoute)
				err = nav.startNavigation();
			else
				err = nav.startSimulatedNavigation();
			
			boolean ok = isRouteOK(err);
			
			if (ok)
				isActive = true;
			
			routeCalculating = false;
			
			for(NavigationStateListener l: this.listener)
			{
				l.referenceRouteStarted(err);
			}			
		}
		if (isRerouting) {
			Log.i("NavigationController", "reroutingFinished");
			for(NavigationStateListener l: this.listener)
			{
				// Any task that finishes after a rerouting callback is passed on as the rerouting
				// result.
				l.reroutingFinished((Task<Void>) task);
			}
			isRerouting = false;
		}
		Log.i("NavigationController","finishedTask end");	
	}
	
	public static boolean isRouteOK(ApiError error)
	{
		// Apart from OK, only the listed route warnings count as success; any other value,
		// including null, gives false.
		Log.i("NavigationController", "isRouteOK " + error);
		boolean ok = false;
		//check if calculation error
		
		if (error == ApiError.OK || 
				error == ApiError.WARNING_ROUTE_DEST_IN_BLOCKED_LEZ ||
				error == ApiError.WARNING_ROUTE_TRUCKATT_VIOLATED ||
				error == ApiError.WARNING_ROUTE_DESTINATION_MOVED ||
				error == ApiError.WARNING_ROUTE_RESIDENT_ONLY_VIOLATED ||
				error == ApiError.WARNING_ROUTE_MULTIPLE_WARNINGS ||
				error == ApiError.WARNING_ROUTE_VEHICLETYPE_VIOLATED)
			ok = true;
		
		return ok;
	}

	public boolean isOpenLrCalculated() {
		return isOpenLrCalculated;
	}
	
	public boolean isRefRouteCalculated() {
		return isRefRouteCalculated;
	}
	
	public void startOpenLRNavigation(final String strFile, final boolean simulate)
	{
		// The calculating flag is set before the file is prepared. The failure paths below clear
		// it again.
		routeCalculating = true;		
		isNavigationToFuelstation = false;
		
		final ApiTask apiTask = new ApiTask();
		// The previous route is replaced inside the ApiTask, which is run at once below.
		apiTask.setTask(new Runnable(){
			@Override
			public void run() {				
				releaseNavigation();
				if (isActive)
					Navigation.stopNavigation();
				nav = new Navigation();
				// The OpenLR file is turned into an itinerary by the API; any error other than OK
				// goes straight to listeners.
				ApiError error = nav.prepareOpenLRNavigation(strFile);
				
				if (error != ApiError.OK)
				{
					routeCalculating = false;
					for(NavigationStateListener l: listener)
					{
						l.openLRRouteStarted(error);
					}
				}
				else
				{
					Itinerary itn = nav.getItinerary();						
					
					if (itn == null)
					{
						// A successful prepare step with no itinerary is reported to listeners as
						// a ROUTING error.
						for(NavigationStateListener l: listener)
						{
							l.openLRRouteStarted(ApiError.ROUTING);
						}
						routeCalculating = false;
					}
					else
					{	lastRouteSimulation = doSimulateRoute = simulate;
						
						// The current GPS position is inserted as waypoint 0, so the route runs
						// from the vehicle into the OpenLR path.
						itn.insertWaypoint(Waypoint.createCurrentGPSPosWaypoint(), 0);
						
						nav.setItinerary(itn);
						
						nav.registerTaskListener(NavigationController.this);
	
						for(NavigationStateListener list: listener)
							list.onRouteCalculationStarted();
						
						updateCurrentDestination(nav);
						
						openLRNavigationTask = nav.calculateRoute();
						
						// If no task is created, the ApiTask listener gets finished(false);
						// otherwise finishedTask handles the result.
						if (openLRNavigationTask == null)
						{
							apiTask.getListener().finished(false);
							routeCalculating = false;
						}
					}
				}
			}
		});
		
		apiTask.run();
	}
	
	public void startRefRouteNavigation(String strFile, boolean simulate, boolean ignoreStart)
	{
		routeCalculating = true;
		isNavigationToFuelstation = false;
		
		// The previous route is hidden and running guidance stopped before a new Navigation
		// replaces it, even when strFile is null.
		releaseNavigation();
		if (isActive)
			Navigation.stopNavigation();
		isActive = false;
		nav = new Navigation();
		
		if (strFile == null)
		{
			routeCalculating = false;
			for(NavigationStateListener l: listener)
			{
				l.referenceRouteStarted(ApiError.INVALID_OBJECT);
			}
		}
		else
		{
			Iterable<Waypoint> it = Waypoint.getWaypointsFromFile(strFile);
			// getWaypointsFromFile's outcome is read from the API's last error right away, before
			// another API call can change it.
			ApiError error = Api.getLastError();
			
			if (error != ApiError.OK)
			{
				routeCalculating = false;
				for(NavigationStateListener l: listener)
				{
					l.referenceRouteStarted(error);
				}
			}
			else
			{
				Waypoint wptFirst = null;
				Waypoint wptLast = null;
				// The first waypoint joins the route near its start rather than exactly at it;
				// with a single waypoint, first and last are the same object.
				if (it.iterator().hasNext())
					wptFirst = it.iterator().next();
				
				if (wptFirst != null)
					wptFirst.setRouteGuidanceToRouteMode(RouteGuidanceToRouteMode.NEARBY_START_POINT);
				
				// Walks the whole sequence just to find the last waypoint, which becomes the
				// destination.
				for (Waypoint wpt : it)
				{
					wptLast = wpt;
				}
				
				// An empty waypoint file is reported with the last error, which is OK at this
				// point.
				if (wptLast == null)
				{
					routeCalculating = false;
					for(NavigationStateListener l: listener)
					{
						l.referenceRouteStarted(error);
					}
				}
				else
				{
					setDestination(wptLast);
					
					lastRouteSimulation = doSimulateRoute = simulate;
					// The destination waypoint sets the initial routing mode to reference route
					// for the calculation.
					wptLast.setInitialRoutingMode(RoutingMode.REFERENCE_ROUTE);
					
					Itinerary itn = new Itinerary();
					
					// Order of the itinerary: real guidance gives [GPS, first, last], or [GPS,
					// last] when ignoreStart is set; simulation always gives [first, last].
					if (!simulate)
						itn.appendWaypoint(Waypoint.createCurrentGPSPosWaypoint());
					
					if (!ignoreStart || simulate)
						itn.appendWaypoint(wptFirst);
					
					itn.appendWaypoint(wptLast);
									
					nav.setItinerary(itn);
					
					// Registering this controller sends the result to the refRouteNavigationTask
					// branch of finishedTask.
					nav.registerTaskListener(this);
		
					for(NavigationStateListener list: listener)
						list.onRouteCalculationStarted();
					
					refRouteNavigationTask= nav.calculateRoute();
					
					if (refRouteNavigationTask == null)
					{
						routeCalculating = false;
						for(NavigationStateListener l: listener)
						{
							l.referenceRouteStarted(ApiError.ROUTING);
						}
					}
				}
			}
		}
	}

	@Override
	public String getVehicleIconName() {
		// Fixed icon name and size, which are the same for every route this controller guides.
		return "CarIcon";
	}

	@Override
	public double getVehicleIconSizeCm() {
		return 1.0;
	}
	
	@Override
	public boolean isRouteGuidanceActive() {
		return isActive;
	}

    /*
     * Navigation Listener Methods
     */
	
	@Override
	public void navigationStarted() 
	{
		// isActive is set before listeners are told, so they already see an active guidance.
		isActive = true;
		Log.i("NavigationController", "navigationStarted");
		for (int i=0;i<listener.size();i++)
			listener.get(i).navigationStarted();
	}

	@Override
	public void destinationReached(int index) 
	{
		// Guidance ends when the last itinerary index is reached or the itinerary is empty or
		// null. Example: with 3 waypoints, index 2 ends it and index 1 does not.
		if (nav != null)
		{
			Itinerary it = nav.getItinerary();
			int itnLen = ItineraryHelper.getLength(it);
			
			if (it == null)
				isActive = false;
			else if (itnLen-1 == index || itnLen <= 0)
				isActive = false;
		}
		// Once guidance has ended, the static itinerary and the Navigation reference are dropped
		// before listeners are told.
		if (!isActive)
		{
			itinerary = null;
			nav = null;
		}
		Log.i("NavigationController", "destinationReached " + index + " continue: " + isActive);
		for (int i=0;i<listener.size();i++)
			listener.get(i).destinationReached(index);
	}

	@Override
	public void crossingInfoReceived(String actualStreetName, String nextStreetName, String pictoFileName,
			CrosswayStreetType streetType, double metersToCrossing) 
	{
		// Each of these callbacks passes its values unchanged to every listener, using an index
		// loop over the copy-on-write list.
		for (int i=0;i<listener.size();i++)
			listener.get(i).crossingInfoReceived(actualStreetName, nextStreetName, pictoFileName, streetType, metersToCrossing);
	}

	@Override
	public void destinationInfoReceived(double secondsToDestination, double metersToDestination, double energyToDestination) 
	{
		for (int i=0;i<listener.size();i++)
			listener.get(i).destinationInfoReceived(secondsToDestination, metersToDestination, energyToDestination);
	}

	@Override
	public void speedLimitReceived(double limit) 
	{
		for (int i=0;i<listener.size();i++)
			listener.get(i).speedLimitReceived(limit);
	}

	@Override
	public void laneInfoReceived(String allArrows, String divider, String relevantArrows) 
	{
		for (int i=0;i<listener.size();i++)
			listener.get(i).laneInfoReceived(allArrows, divider, relevantArrows);
	}

	@Override
	public void vehicleWarningReceived(VehicleWarningType restrictionType, double restrictionValue) 
	{
		for (int i=0;i<listener.size();i++)
			listener.get(i).vehicleWarningReceived(restrictionType, restrictionValue);
	}

	@Override
	public boolean beforeAdviceStarts(String speechIndependentSentence, String additionalAdviceInfo, String sentence) 
	{
		// The listeners' return values are ignored and true is always returned to the API.
		for (int i=0;i<listener.size();i++)
			listener.get(i).beforeAdviceStarts(speechIndependentSentence, additionalAdviceInfo, sentence);
		return true;
	}

	@Override
	public void corridorInfoReceived(Position currentPos, double currentHeading, Position matchedPos,
			double matchedHeading, Position destinationPos, double destinationHeading, double matchedDistanceInMeters,
			double destinationDistanceInMeters, int accuracy) 
	{
		for (int i=0;i<listener.size();i++)
			listener.get(i).corridorInfoReceived(currentPos, currentHeading, matchedPos, matchedHeading, destinationPos, 
					destinationHeading, matchedDistanceInMeters, destinationDistanceInMeters, accuracy);
	}

	@Override
	public void rerouting(Task<Void> task) 
	{
		Log.i("NavigationController", "rerouting");
		// The flag is read by the next finishedTask call, which sends reroutingFinished with that
		// task.
		isRerouting = true;
		for (int i=0;i<listener.size();i++)
			listener.get(i).rerouting(task);
	}
	
	@Override
	public void routeUpdate(RouteComparison routeComparison) {
		Log.i("NavigationController", "routeUpdate");
		for (int i=0;i<listener.size();i++)
			listener.get(i).routeUpdate(routeComparison);
	}

	@Override
	public void signpostReceived(String text, SignpostType type, Bitmap signPostPixmap) {
		for (int i=0;i<listener.size();i++)
			listener.get(i).signpostReceived(text, type, signPostPixmap);		
	}

	public void notifyRouteUpdateNewRoute() {
		// Not an API callback; other code calls it to tell listeners about a new route.
		Log.i("NavigationController", "routeUpdateNewRoute");
		for (int i=0;i<listener.size();i++)
			listener.get(i).routeUpdateNewRoute();
	}

	public void setNavigationToFuelstation(boolean b) {
		// Cleared by the evacuation, OpenLR and reference-route starts and by stopRouteGuidance;
		// startItineraryNavigation leaves it unchanged.
		isNavigationToFuelstation = b;	
	}
	
	public boolean getNavigationToFuelstation() {
		return isNavigationToFuelstation;
	}
}
