package de.velravik.android.maptripapi;

import de.velravik.android.api.Position;
import de.velravik.android.api.internal.ApiCallHelper;
import de.velravik.android.api.view.MapView;
import de.velravik.android.maptripapi.enums.ApiError;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Static entry points into the native POI search. Each public call runs its native counterpart
 * directly when MapView.isValidThread() is true, and otherwise wraps it in a Callable for
 * ApiCallHelper. The native side is therefore only reached from the thread that check accepts.
 */
public final class PoiSearch {

    /**
     * Searches for POIs around a specific position.
     * 
     * @param position
     *            The position around which the POI search should be performed. In case of an invalid position no result
     *            is expected.
     * @param distInMeters
     *            The maximum distance in meters to the position for a search result to still be returned.
     * @param poicategories
     *            A list of POI categories the returned POI should be restricted to. If null or empty all categories are
     *            searched
     * @param name
     *            A search phrase or substring which should match to the result. If empty/null all POIs will be returned
     *            matching the category filter.
     * @return Iterable data structure of POI hits or a ApiError reference. See {@link Task} for details.
     */
    public static Task<Iterable<Waypoint>> searchPoisAroundPoint(final Position position, final int distInMeters,
                    final List<PoiCategory> poicategories, final String name)
    {
        // Calling straight through on the valid thread is required. Routing a call from that
        // thread through ApiCallHelper as well would add an extra hop to a thread that is already
        // correct.
        if (MapView.isValidThread()) {
            return searchPoisAroundPointNative(position, distInMeters, poicategories, name);
        } else {
            // The anonymous Callable captures the final parameters. That is why every parameter of
            // this method is declared final.
            ApiCallHelper<Task<Iterable<Waypoint>>> apiCall = new ApiCallHelper<Task<Iterable<Waypoint>>>(
                            new Callable<Task<Iterable<Waypoint>>>() {

                                @Override
                                public Task<Iterable<Waypoint>> call() throws Exception
                                {
                                    return searchPoisAroundPointNative(position, distInMeters, poicategories, name);
                                }
                            });
            // execute() returns the Callable's result to this caller, so both branches give the
            // same return type.
            return apiCall.execute();
        }
    }

    /**
     * Searches for POIs along the given route with a defined offset to the route.
     * 
     * @param distFromRouteInMeters
     *            The maximum distance from each point of the route path to return the result.
     * @param poicategories
     *            A list of POI categories the returned POI should be restricted to. If null or empty all categories are
     *            searched
     * @param name
     *            A search phrase or substring which should match to the result. If empty/null all POIs will be returned
     *            matching the category filter.
     * @param percentageOfRoute
     *            The interval from the route beginning to the final point. 0.0 means only points near the route start.
     *            1.0 points close to the route destination.
     * @return Iterable data structure of POI hits or a ApiError reference. See {@link Task} for details.
     */
    public static Task<Iterable<Waypoint>> searchPoisAlongRoute(final int distFromRouteInMeters,
                    final List<PoiCategory> poicategories, final String name, final double percentageOfRoute)
    {
        if (MapView.isValidThread()) {
            return searchPoisAlongRouteNative(distFromRouteInMeters, poicategories, name, percentageOfRoute);
        } else {
            ApiCallHelper<Task<Iterable<Waypoint>>> apiCall = new ApiCallHelper<Task<Iterable<Waypoint>>>(
                            new Callable<Task<Iterable<Waypoint>>>() {

                                @Override
                                public Task<Iterable<Waypoint>> call() throws Exception
                                {
                                    // The argument order here must match
                                    // searchPoisAlongRouteNative exactly. Both distance and
                                    // percentage are numeric, so a swap would still compile.
                                    return searchPoisAlongRouteNative(distFromRouteInMeters, poicategories, name,
                                                    percentageOfRoute);
                                }
                            });
            return apiCall.execute();
        }
    }

    /**
     * Starts the POI Notifier, with the specified search parameters.
     * 
     * @param distFromRouteInMeters
     *            The maximum distance from the route to notify the returned POI.
     * @param poicategories
     *            A list of POI categories the returned POI should be restricted to. If null or empty all categories are
     *            searched.
     * @param name
     *            A search phrase or substring which should match to the POI name.
     */
    public static ApiError startNotifier(final int distFromRouteInMeters, final List<PoiCategory> poicategories,
                    final String name)
    {
        // The notifier reports hits through the listener set by registerPoiSearchListener. If no
        // listener is registered, nothing on the Java side receives them.
        if (MapView.isValidThread()) {
            return startNotifierNative(distFromRouteInMeters, poicategories, name);
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {

                @Override
                public ApiError call() throws Exception
                {
                    return startNotifierNative(distFromRouteInMeters, poicategories, name);
                }
            });
            return apiCall.execute();
        }
    }

    /**
     * Stops the POI Notifier.
     */
    public static ApiError stopNotifier()
    {
        if (MapView.isValidThread()) {
            return stopNotifierNative();
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {

                @Override
                public ApiError call() throws Exception
                {
                    return stopNotifierNative();
                }
            });
            return apiCall.execute();
        }
    }

    /**
     * Adds a new user defined POI.
     * 
     * @param hPoi
     *            The POI to add.
     * @param poiSourcePath
     *            The POI source path where the POI should be added. This path is either used to create a root data
     *            source or searched if already existing.
     * @return ApiError
     */
    public static ApiError addWaypoint(final Waypoint hPoi, final String poiSourcePath)
    {
        if (MapView.isValidThread()) {
            return addWaypointNative(hPoi, poiSourcePath);
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {

                @Override
                public ApiError call() throws Exception
                {
                    return addWaypointNative(hPoi, poiSourcePath);
                }
            });
            return apiCall.execute();
        }
    }

    /**
     * Removes a user defined POI.
     * 
     * @param hPoi
     *            The POI to remove.
     * @param poiSourcePath
     *            The POI source path where the POI should be removed. This path is either used to create a root data
     *            source or searched if already existing.
     * @return ApiError
     */
    public static ApiError removeWaypoint(final Waypoint hPoi, final String poiSourcePath)
    {
        if (MapView.isValidThread()) {
            return removeWaypointNative(hPoi, poiSourcePath);
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {

                @Override
                public ApiError call() throws Exception
                {
                    return removeWaypointNative(hPoi, poiSourcePath);
                }
            });
            return apiCall.execute();
        }
    }

    /**
     * Removes all user defined POIs.
     * 
     * @param poiSourcePath
     *            The POI source path from where to destroy all POIs. This path is either used to create a root data
     *            source or searched if already existing.
     */
    public static void removeAllWaypoints(final String poiSourcePath)
    {
        // No ApiError is returned here, so a caller cannot tell whether the removal succeeded.
        if (MapView.isValidThread()) {
            removeAllWaypointsNative(poiSourcePath);
        } else {
            ApiCallHelper<Void> apiCall = new ApiCallHelper<Void>(new Callable<Void>() {

                @Override
                public Void call() throws Exception
                {
                    removeAllWaypointsNative(poiSourcePath);
                    // Callable<Void> has to return something, and null is the only valid Void
                    // value.
                    return null;
                }
            });
            // The result is discarded, but execute() is still called so that the removal actually
            // runs.
            apiCall.execute();
        }
    }

    /**
     * Registers a listener, to receive POI notifications.
     * 
     * @param listener The POI notifier listener instance.
     */
    public static void registerPoiSearchListener(PoiSearchListener listener)
    {
        // The field is assigned before initPoiSearchCallbacks(), so the native side finds the
        // listener set when it wires the callbacks. Calling this again replaces the previous
        // listener.
        poisearchListener = listener;
        initPoiSearchCallbacks();
    }

    /**
     * Registers a task listener to track it's progress.
     * 
     * @param listener The task listener instance.
     */
    public static void registerTaskListener(TaskListener listener)
    {
        // Same order as for the POI listener: store the listener first, then initialise the native
        // callbacks.
        taskListener = listener;
        initTaskCallbacks();
    }

    private static native Task<Iterable<Waypoint>> searchPoisAroundPointNative(Position position,
                    final int distInMeters, final List<PoiCategory> poicategories, final String name);

    private static native Task<Iterable<Waypoint>> searchPoisAlongRouteNative(final int distFromRouteInMeters,
                    final List<PoiCategory> poicategories, final String name, final double percentageOfRoute);

    private static native ApiError startNotifierNative(final int distInMeters, final List<PoiCategory> poicategories,
                    final String name);

    private static native ApiError stopNotifierNative();

    private static native ApiError addWaypointNative(Waypoint hPoi, String poiSourcePath);

    private static native ApiError removeWaypointNative(Waypoint hPoi, String poiSourcePath);

    private static native void removeAllWaypointsNative(String poiSourcePath);

    /**
     * The static field holds the only Java reference to the listener. Because of this, one
     * listener serves the whole process.
     */
    private static PoiSearchListener poisearchListener;

    private static native void initPoiSearchCallbacks();

    private static TaskListener taskListener;

    private static native void initTaskCallbacks();

    static {
        // The native library must be loaded before any native method of this class is called. The
        // static initialiser ensures that on first use of the class.
        System.loadLibrary("maptripApi");
    }

}
