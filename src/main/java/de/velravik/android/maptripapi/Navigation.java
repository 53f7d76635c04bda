package de.velravik.android.maptripapi;

import android.os.Parcel;
import android.os.Parcelable;

import de.velravik.android.api.internal.ApiCallHelper;
import de.velravik.android.api.internal.Handle;
import de.velravik.android.api.view.MapView;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.ComputationSite;
import de.velravik.android.maptripapi.enums.LezGermanVignetteType;
import de.velravik.android.maptripapi.enums.NavRouteStatistic;
import de.velravik.android.maptripapi.enums.RoutingType;

import java.util.concurrent.Callable;

/**
 * Navigation class is used to access current 
 * route and navigation parameters.
 */
public final class Navigation extends Handle
{
	/**
	 * The native methods below resolve against this library, so it must be loaded before any of
	 * them is called, including by the static factory methods.
	 */
	static
	{
		// Loaded once per class initialisation; PoiCategory loads the same library, and a repeated
		// load of the same name is a no-op in the same class loader.
		System.loadLibrary("maptripApi");
	}

	/**
	 * The CREATOR which allows to create Navigation objects from a Parcel
	 */
	public final static Parcelable.Creator   CREATOR = new Parcelable.Creator()
	{
		// Parcel round trips rebuild the object through the Handle constructor that reads a
		// Parcel, so the parcel must have been written by Handle's own write logic.
		public Navigation createFromParcel(Parcel in)
		{
			return new Navigation(in);
		}
		
		// Required by the Parcelable contract; returns an array of nulls of the requested length.
		public Navigation[] newArray(int size)
		{
			return new Navigation[size];
		}
	};
	
	/**
	 * Creates a new native navigation object.
	 */
	public Navigation()
	{
		// The native factory returns an int handle that Handle takes ownership of; this instance
		// is not the active navigation until it is started.
		super(createNavigation());
	}
	
	/**
	 * Returns the current navigation object
	 * @return current navigation object or an invalid instance
	 */
	public static Navigation getActiveNavigation()
	{
		// Native engine calls must run on the map view's thread. On that thread the call goes
		// straight through; from any other thread it is wrapped in a Callable and handed to
		// ApiCallHelper, which blocks until the result is returned. The same pattern repeats in
		// every wrapper below.
		if (MapView.isValidThread())
			return getActiveNavigationNative();
		else
		{
			// Captured arguments must be final (or effectively final) so the anonymous Callable
			// can read them on the other thread.
			ApiCallHelper<Navigation> apiCall = new ApiCallHelper<Navigation>(new Callable<Navigation>() {
				public Navigation call() throws Exception {
					return getActiveNavigationNative();
				} });
			// Returns whatever the native call produced, which may be an invalid instance rather
			// than null when no navigation is active.
			return apiCall.execute();
		}
	}
	
	/**
	 * Returns a list of polygons which represents the route extents
	 * @param fromCurrentRoute : true if it starts from the current route otherwise it uses the passed in itinerary
	 * @param currentRouteFromCurrentPosition Whether route calculations starts at current position or start of current route
	 * @param dblLength Length of route segment to be considered
	 * @return List of polygons 
	 */
	public Iterable<Polygon> getRouteExtents(final boolean fromCurrentRoute, final boolean currentRouteFromCurrentPosition, 
																			final double dblLength)
	{
		// Reads the route of this instance, so it must go through the map view's thread like the
		// static queries.
		if (MapView.isValidThread())
			return getRouteExtentsNative( fromCurrentRoute, currentRouteFromCurrentPosition, dblLength );
		else
		{
			ApiCallHelper<Iterable<Polygon>> apiCall = new ApiCallHelper<Iterable<Polygon>>(new Callable<Iterable<Polygon>>() {
				public Iterable<Polygon> call() throws Exception {
					return getRouteExtentsNative( fromCurrentRoute, currentRouteFromCurrentPosition, dblLength );
				} });
			return apiCall.execute();
		}
	}
	
	/**
	 * Returns the itinerary of the current navigation object
	 * @return Current itinerary or an empty object
	 */
	public native Itinerary getItinerary();
	
	/**
	 * Updates the itinerary of the current navigation object
	 * @param it New itinerary
	 * @return Possible error code during the setting of the route.
	 */
	public native ApiError setItinerary(final Itinerary it);

	/**
	 * Starts navigation.
	 * Call this method after Itinerary has been provided via Navigation.setItinerary().
	 * @return apiError An Error if one occurs during initialisation of the navigation engine.
	 */
	public ApiError startNavigation()
	{
		// startNavigation expects an itinerary already set through setItinerary; the error code
		// reports a missing or bad one rather than throwing.
		if (MapView.isValidThread())
			return startNavigationNative();
		else
		{
			ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
				public ApiError call() throws Exception {
					return startNavigationNative();
				} });
			return apiCall.execute();
		}
	}

	/**
	 * Terminates the active navigation.
	 * @return Possible error code during the termination of the navigation.
	 */
	public static ApiError stopNavigation()
	{
		// Static: stops the active navigation regardless of which Navigation instance the caller
		// holds.
		if (MapView.isValidThread())
			return stopNavigationNative();
		else
		{
			ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
				public ApiError call() throws Exception {
					return stopNavigationNative();
				} });
			return apiCall.execute();
		}
	}
	
	/**
	 * Starts a simulated navigation.
	 * @return Possible error code during the start of the simulated navigation.
	 */
	public ApiError startSimulatedNavigation()
	{
		if (MapView.isValidThread())
			return startSimulatedNavigationNative();
		else
		{
			ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
				public ApiError call() throws Exception {
					return startSimulatedNavigationNative();
				} });
			return apiCall.execute();
		}
	}

	/**
	 * Terminates the active simulated navigation.
	 * @return Possible error code during the termination of the simulated navigation.
	 */
	public static ApiError stopSimulatedNavigation()
	{
		// Static like stopNavigation; it ends the active simulation, not one tied to this
		// instance.
		if (MapView.isValidThread())
			return stopSimulatedNavigationNative();
		else
		{
			ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
				public ApiError call() throws Exception {
					return stopSimulatedNavigationNative();
				} });
			return apiCall.execute();
		}
	}
	
	/**
	 * Returns the current route.
	 * @return Iterable of Polygon instances, describing the shape of the calculated route.
	 */
	public static Iterable<Polygon> getCurrentRoute()
	{
		if (MapView.isValidThread())
			return getCurrentRouteNative();
		else
		{
			ApiCallHelper<Iterable<Polygon>> apiCall = new ApiCallHelper<Iterable<Polygon>>(new Callable<Iterable<Polygon>>() {
				public Iterable<Polygon> call() throws Exception {
					return getCurrentRouteNative();
				} });
			return apiCall.execute();
		}
	}

	/**
	 * Calculates the current route asynchronously.
	 * @return The task that represents the current route calculation.
	 */
	public Task<Void> calculateRoute()
	{
		// Returns a task immediately; the route is computed asynchronously, so reading the route
		// right after this call may still see the old one.
		if (MapView.isValidThread())
			return calculateRouteNative();
		else
		{
			ApiCallHelper<Task<Void>> apiCall = new ApiCallHelper<Task<Void>>(new Callable<Task<Void>>() {
				public Task<Void> call() throws Exception {
					return calculateRouteNative();
				} });
			return apiCall.execute();
		}
	}
	
	/**
	 * Prepares a navigation to an OpenLR location.
	 * 
	 * @param fileName Here you pass in a file name, data id number or encoded string.
	 * @return Possible error code during the preparation.
	 */
	public ApiError prepareOpenLRNavigation(final String fileName)
	{
		// The single string may be a file name, a data id or an encoded string; the native side
		// decides which.
		if (MapView.isValidThread())
			return prepareOpenLRNavigationNative(fileName);
		else
		{
			ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
				public ApiError call() throws Exception {
					return prepareOpenLRNavigationNative(fileName);
				} });
			return apiCall.execute();
		}
	}

	
	/**
	 * Calculates an alternative route to the given 'current' route asynchronously.
	 * @return The task that represents the calculation of the alternative navigation.
	 */
	public Task<Navigation> calculateAlternativeRoute()
	{
		// The task result is a separate Navigation object holding the alternative, leaving this
		// one unchanged.
		if (MapView.isValidThread())
			return calculateAlternativeRouteNative();
		else
		{
			ApiCallHelper<Task<Navigation>> apiCall = new ApiCallHelper<Task<Navigation>>(new Callable<Task<Navigation>>() {
				public Task<Navigation> call() throws Exception {
					return calculateAlternativeRouteNative();
				} });
			return apiCall.execute();
		}
	}
	
	/**
	 * Calculates a getaway route asynchronously.
	 * @return The task that represents the getaway route calculation.
	 */
	public Task<Void> calculateGetawayRoute()
	{
		if (MapView.isValidThread())
			return calculateGetawayRouteNative();
		else
		{
			ApiCallHelper<Task<Void>> apiCall = new ApiCallHelper<Task<Void>>(new Callable<Task<Void>>() {
				public Task<Void> call() throws Exception {
					return calculateGetawayRouteNative();
				} });
			return apiCall.execute();
		}
	}
	
	/**
	 * Allows to decide where the route is calculated, 
	 * or to allow the software to decide where the route is to be calculated.
	 * @param computationSite The site the route should be calculated at.
	 */
	public static void setAllowedComputationSite(final ComputationSite computationSite)
	{
		if (MapView.isValidThread())
			setAllowedComputationSiteNative(computationSite);
		else
		{
			// The Callable must return a value, so null stands in for the void native call.
			ApiCallHelper<Void> apiCall = new ApiCallHelper<Void>(new Callable<Void>() {
				public Void call() throws Exception {
					setAllowedComputationSiteNative(computationSite);
					return null;
				} });
			// The result is discarded, but execute still blocks until the setting has been
			// applied.
			apiCall.execute();
		}
	}
	
	/**
	 * Returns where the route is allowed to be calculated.
	 * @return The site where the route is calculated.
	 */
	public static native ComputationSite getAllowedComputationSite();
	
	/**
	 * Returns the available computation sites.
	 * @return The available computation sites, e.g. server, local, etc.
	 */
	public static native ComputationSite getAvailableComputationSites();

	/**
	 * Sets whether the reckless/getaway route should be computed in terms of the most 
	 * probable path (MPP).
	 * @param bUseMostProbablePath Whether the reckless/getaway route should be computed in terms of the most 
	 * probable path (MPP).
	 * @param bPersistent Whether the setting should be kept persistently.
	 * @return API error, if an error occurred.
	 */
	public static ApiError setUseMostProbablePath(final boolean bUseMostProbablePath, final boolean bPersistent)
	{
		if (MapView.isValidThread())
			return setUseMostProbablePathNative(bUseMostProbablePath, bPersistent);
		else
		{
			ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
				public ApiError call() throws Exception {
					return setUseMostProbablePathNative(bUseMostProbablePath, bPersistent);
				} });
			return apiCall.execute();
		}
	}
	
	/**
	 * Gets the most probable path for reckless/getaway matter
	 * @return Whether the reckless/getaway route should be computed 
	 * in terms of the most probable path (MPP).
	 */
	public static native boolean getUseMostProbablePath();
	
	/**
	 * Sets the routing type.
	 * @param routingType Shortest distance, fastest, most probable path, 
	 * reckless, pedestrian, bicycle, getaway or other routing type.
	 * @return API error, if an error occurred.
	 */
	public static ApiError setRoutingType(final RoutingType routingType)
	{
		if (MapView.isValidThread())
			return setRoutingTypeNative(routingType);
		else
		{
			ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
				public ApiError call() throws Exception {
					return setRoutingTypeNative(routingType);
				} });
			return apiCall.execute();
		}
	}
	
	/**
	 * Returns the routing type.
	 * @return Shortest, fastest, most probable path, reckless, intermodal or other.
	 */
	public static native RoutingType getRoutingType();
	
	/**
	 * Sets an avoid highways routing flag.
	 * @param avoidHighway If set to true, highways will be avoided during route calculation.
	 * @return API error, if an error occurred.
	 */
	public static ApiError setRouteAvoidHighway(final boolean avoidHighway)
	{
		if (MapView.isValidThread())
			return setRouteAvoidHighwayNative(avoidHighway);
		else
		{
			ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
				public ApiError call() throws Exception {
					return setRouteAvoidHighwayNative(avoidHighway);
				} });
			return apiCall.execute();
		}
	}
	
	/**
	 * Returns the avoid highway routing flag.
	 * @return Whether highways are avoided during route calculation.
	 */
	public static native boolean getRouteAvoidHighway();
	
	/**
	 * Sets an avoid ferries routing flag.
	 * @param avoidFerry If set to true, Ferries will be avoided during route calculation.
	 * @return API error, if an error occurred.
	 */
	public static ApiError setRouteAvoidFerry(final boolean avoidFerry)
	{
		if (MapView.isValidThread())
			return setRouteAvoidFerryNative(avoidFerry);
		else
		{
			ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
				public ApiError call() throws Exception {
					return setRouteAvoidFerryNative(avoidFerry);
				} });
			return apiCall.execute();
		}
	}
	
	/**
	 * Returns the avoid ferry routing flag.
	 * @return Whether Ferries are avoided during route calculation.
	 */
	public static native boolean getRouteAvoidFerry();
	
	/**
	 * Sets an avoid tolls routing flag.
	 * @param avoidToll If set to true, tolls will be avoided during route calculation.
	 * @return API error, if an error occurred.
	 */
	public static ApiError setRouteAvoidToll(final boolean avoidToll )
	{
		if (MapView.isValidThread())
			return setRouteAvoidTollNative(avoidToll);
		else
		{
			ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
				public ApiError call() throws Exception {
					return setRouteAvoidTollNative(avoidToll);
				} });
			return apiCall.execute();
		}
	}

	/**
	 * Returns the avoid tolls routing flag.
	 * @return Whether tolls are avoided during route calculation.
	 */
	public static native boolean getRouteAvoidToll();
	
	/**
	 * Sets whether low emission zones shall be considered when calculating the route
	 * @param lezEnabled Low emission zones are considered if set to true otherwise false
	 * @return Possible error code during the setting or success value if successful
	 */
	public static ApiError setLezEnabled(final boolean lezEnabled)
	{
		if (MapView.isValidThread())
			return setLezEnabledNative(lezEnabled);
		else
		{
			ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
				public ApiError call() throws Exception {
					return setLezEnabledNative(lezEnabled);
				} });
			return apiCall.execute();
		}
	}
	
	/**
	 * Returns whether low emission zones shall 
	 * be considered when calculating the route
	 * @return true if low emission zones are considered
	 */
	public native static boolean getLezEnabled();	

	/**
	 * Sets the lez vehicle
	 * @param lezVignette Vignette needs to be set to the real vehicle in order to 
	 *                    find a route via low emission zones
	 * @return Possible error code during the setting of the vignette 
	 *         or success value if successful
	 */
	public static ApiError setLezGermanVignette(final LezGermanVignetteType lezVignette)
	{
		if (MapView.isValidThread())
			return setLezGermanVignetteNative(lezVignette);
		else
		{
			ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
				public ApiError call() throws Exception {
					return setLezGermanVignetteNative(lezVignette);
				} });
			return apiCall.execute();
		}
	}
	
	/**
	 * Returns the German vignette type used for low emission zones
	 * @return The configured vignette type
	 */
	public native static LezGermanVignetteType getLezGermanVignette();	

	/**
	 * Returns, whether low emission zone data is available on device
	 * @return true if low emission zone data is available
	 */
	public native static boolean isLezDataAvailable();	

	/**
	 * Prevents a route from leading over the road ahead 
	 * at the specified distance.
	 * @param meters The distance ahead of the car, in meters.
	 * @return Possible error code during the block of the road ahead.
	 */
	public static ApiError blockRouteAhead(final int meters)
	{
		// Distance is in metres ahead of the current position; each call adds a block that stays
		// until removeBlockedRouteAhead clears it.
		if (MapView.isValidThread())
			return blockRouteAheadNative( meters );
		else
		{
			ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
				public ApiError call() throws Exception {
					return blockRouteAheadNative( meters );
				} });
			return apiCall.execute();
		}
	}
		
	/**
	 * Removes blocks previously set with blockRouteAhead().
	 * @return Number of blocks removed
	 */
	public static int removeBlockedRouteAhead()
	{
		// Clears every block at once; the count returned is how many were removed, so 0 means none
		// were set.
		if (MapView.isValidThread())
			return removeBlockedRouteAheadNative();
		else
		{
			ApiCallHelper<Integer> apiCall = new ApiCallHelper<Integer>(new Callable<Integer>() {
				public Integer call() throws Exception {
					return removeBlockedRouteAheadNative();
				} });
			// The boxed Integer is unboxed on return; a null result from the helper would throw
			// NullPointerException here.
			return apiCall.execute();
		}
	}
	
	/**
	 * Returns a particular navigation route statistic.
	 * @param statisticitem  RouteStatistic item selector.
	 * @param firstStop Starting stop
	 * @param lastStop Last stop
	 * @return The value of the requested statistic between the given stops.
	 */
	public int getRouteStatistic(final NavRouteStatistic statisticitem, final int firstStop, final int lastStop)
	{
		// The statistic is taken between two stop indices of this route, for example 0 and 2 spans
		// the first two legs.
		if (MapView.isValidThread())
			return getRouteStatisticNative(statisticitem, firstStop, lastStop);
		else
		{
			ApiCallHelper<Integer> apiCall = new ApiCallHelper<Integer>(new Callable<Integer>() {
				public Integer call() throws Exception {
					return getRouteStatisticNative(statisticitem, firstStop, lastStop);
				} });
			// Unboxing, as in removeBlockedRouteAhead: a null from the helper would throw here.
			return apiCall.execute();
		}
	}

	/**
	 * Sets the corridor width. 
	 * @param corridorWidth The radius around current position or the 
	 * center of the route, to calculate corridor parameters.
	 * @return Possible error code during the setting of the corridor width.
	 */
	public static ApiError setCorridorWidth(final double corridorWidth)
	{
		if (MapView.isValidThread())
			return setCorridorWidthNative(corridorWidth);
		else
		{
			ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
				public ApiError call() throws Exception {
					return setCorridorWidthNative(corridorWidth);
				} });
			return apiCall.execute();
		}
	}
	
	/**
	 * Gets the radius in seconds, within which the getaway route is located.
	 * @return The radius in seconds, within which the getaway route is located.
	 */
	public native static int getRouteGetawayRadiusSecs();
	
	/**
	 * Sets the radius in seconds, within which the getaway route is located.
	 * @param radiusSecs - radius in seconds
	 */
	public native static void setRouteGetawayRadiusSecs(final int radiusSecs);
		
	/**
	 * Gets the radius in meters, within which the reckless route is located.
	 * @return The radius in meters, within which the reckless route is located.
	 */
	public native static int getRouteRecklessRadiusMeters();
	
	/**
	 * Sets the radius in meters, within which the reckless route is located.
	 * @param radiusMeters radius in meters
	 * @return Possible error code during the setting of the radius.
	 */
	public native static ApiError setRouteRecklessRadiusMeters(final int radiusMeters);

	/**
	 * Registers a navigation listener to listen for navigation events.
	 * Listener can be unregistered by passing in 'null'
	 * @param listener NavigationListener for navigation events or null for unregistration
	 */
	public static void registerNavigationListener (final NavigationListener listener)
	{
		// The field keeps a strong reference so the listener stays reachable while native code
		// calls back into it. Passing null both clears it and unregisters.
		Navigation.navigationListener = listener;
		// Callbacks are (re)initialised after the field is set, so native events never see a stale
		// listener.
		initNavigationCallbacks();
	}
	
	private static native Navigation getActiveNavigationNative();
	
	/**
	 * Wraps an existing native handle.
	 */
	private Navigation(int handle)
	{
		// Used when native code hands back an existing handle, as getActiveNavigationNative does.
		super(handle);
	}
	
	/**
	 * Wraps an existing native handle.
	 */
	private Navigation(final Integer handle)
	{
		// Boxed variant that native code may call when the handle arrives as an Integer.
		super(handle);
	}

	/**
	 * Used to create an instance from a Parcel instance
	 */
	private Navigation(Parcel in)
	{
		super(in);
	}
	
	private native static int createNavigation();
	
	private native Iterable<Polygon> getRouteExtentsNative(boolean bFromCurrentRoute, 
			   																			   boolean bCurrentRouteFromCurrentPosition, 
			   																			   double dblLength);
	
	private native static ApiError stopNavigationNative();
	
	private native ApiError startNavigationNative();
	
	private native ApiError startSimulatedNavigationNative();
	
	/**
	 * Static: one set of navigation callbacks serves the whole process, matching the single static
	 * listener.
	 */
	private native static void initNavigationCallbacks();
	
	private native static Iterable<Polygon> getCurrentRouteNative();
	
	private native ApiError prepareOpenLRNavigationNative(final String fileName);
	
	private native Task<Void> calculateRouteNative();
	
	private native Task<Navigation> calculateAlternativeRouteNative();
	
	private native Task<Void> calculateGetawayRouteNative();
	
	private native static ApiError stopSimulatedNavigationNative();

	private native static void setAllowedComputationSiteNative(final ComputationSite computationSite);
	
	private native static ApiError setUseMostProbablePathNative(final boolean bUseMostProbablePath, final boolean bPersistent);

	private native static ApiError setRoutingTypeNative(final RoutingType routingType);

	private native static ApiError setRouteAvoidHighwayNative(final boolean avoidHighway);
	
	private native static ApiError setRouteAvoidFerryNative(final boolean avoidFerry);
	
	private native static ApiError setRouteAvoidTollNative(final boolean avoidToll);

	private native static ApiError setLezEnabledNative(final boolean bEnabled);

	private native static ApiError setLezGermanVignetteNative(final LezGermanVignetteType lezVignette);

	private native static ApiError blockRouteAheadNative(final int meters);
	
	private native static int removeBlockedRouteAheadNative();
	
	private native int getRouteStatisticNative(final NavRouteStatistic statisticitem, final int firstStop, final int lastStop);
	
	private native static ApiError setCorridorWidthNative(final double corridorWidth);
	
	/**
	 * Per instance, unlike the navigation callbacks, so each Navigation reports its own tasks.
	 */
	private native void initTaskCallbacks(final TaskListener taskListener); 

	/**
	 * Registers a listener for task events.
	 * @param listener The listener that will get notified on task events
	 */
	public void registerTaskListener (final TaskListener listener) 
	{
		// Stored before native registration so the listener is reachable by the time the first
		// task event fires.
		taskListener = listener;
		initTaskCallbacks(listener);
	}
	
	private TaskListener		taskListener;
	
	/**
	 * Shared by all instances; registering a new listener replaces the previous one.
	 */
	private static NavigationListener	navigationListener;

}
