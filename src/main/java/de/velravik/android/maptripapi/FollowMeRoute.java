package de.velravik.android.maptripapi;

import android.os.Parcel;
import android.os.Parcelable;

import de.velravik.android.api.internal.ApiCallHelper;
import de.velravik.android.api.internal.Handle;
import de.velravik.android.api.view.MapView;
import de.velravik.android.maptripapi.enums.ApiError;

import java.util.concurrent.Callable;

/**
 * The FollowMeRoute-Module
 *
 * The FollowMeRoute-Module gives access to the functionality of following a pre-recorded route.
 */
public final class FollowMeRoute extends Handle {

    /**
     * One static listener is shared by every route; registering again replaces it for all
     * FollowMeRoute objects.
     */
    private static FollowMeRouteListener followmerouteListener;

    /**
     * The private native methods below are reached only through the public wrappers, which enforce
     * the thread rule.
     */
    private static native FollowMeRoute calculateFollowMeRouteNative(String nmeaFileName);

    private native ApiError startFollowMeRouteNative();

    private native ApiError pauseFollowMeRouteNative();

    private native boolean isFollowMeRoutePausingNative();

    private native ApiError continueFollowMeRouteNative();

    private native ApiError stopFollowMeRouteNative();

    private native ApiError startSimulatedFollowMeRouteNative();

    private native ApiError showOnMapFollowMeRouteNative();

    private native ApiError showRemainingCollectionPointsNative(boolean bShow);

    private native int getRemainingCollectionPointsNumNative();

    /**
     * Static because the paused route is looked up globally, not through an existing instance.
     */
    private static native FollowMeRoute getPausedFollowMeRouteNative();

    private static native void initFollowMeRouteCallbacks();

    /************************************************************************
     * calculate FollowMeRoute object using the
     * given route.
     *
     * This method calculates a FollowMeRoute object which encapsulates a route ready for following.
     * <br>
     * <br>
     * <img src="doc-files/EnhasVehPos01.png">
     *
     * @param nmeaFileName File which contains NMEA-sentences
     * @return Calculated FollowMeRoute object
     ************************************************************************/
    public static FollowMeRoute calculateFollowMeRoute(final String nmeaFileName) {
        // Parsing the NMEA file and building the route happen in native code; off a thread MapView
        // accepts, the work goes through ApiCallHelper.
        if(MapView.isValidThread()){
            return calculateFollowMeRouteNative(nmeaFileName) ;
        }

        // Whatever the native call returns, the route or null, is passed to the caller unchanged.
        ApiCallHelper<FollowMeRoute> apiCallHelper =
            new ApiCallHelper<FollowMeRoute>(new Callable<FollowMeRoute>() {

            @Override
            public FollowMeRoute call() throws Exception {
                return calculateFollowMeRouteNative(nmeaFileName);
            }
        });

        return apiCallHelper.execute();
    }

    /**************************************************************************
     * Creates and registers a listener for FollowMeRoute updates
     *
     * @param instance Instance of a FollowMeRoute listener listening to
     *                 - updates of the FollowMeRoute computation
     *                 - updates of the FollowMeRoute execution
     **************************************************************************/
    public static void registerFollowMeRouteListener(FollowMeRouteListener instance) {
        // The field is set before initFollowMeRouteCallbacks, so progress, event and action
        // callbacks find this listener once the native side is set up.
        followmerouteListener = instance;
        initFollowMeRouteCallbacks();
    }

    /************************************************************************
     * start following-computed route
     *
     * The following diagram shows the availability of the startFollowMeRoute method during the lifecycle of Api.
     * <br>
     * <br>
     * <img src="doc-files/startFollowMeRoute01.png">
     ************************************************************************/
    public ApiError startFollowMeRoute() {
        // Every instance operation below uses the same two paths: call native directly on a thread
        // MapView accepts, or marshal through ApiCallHelper.
        if(MapView.isValidThread()){
            return startFollowMeRouteNative() ;
        }

        ApiCallHelper<ApiError> apiCallHelper =
            new ApiCallHelper<ApiError>(new Callable<ApiError>() {

            @Override
            public ApiError call() throws Exception {
                return startFollowMeRouteNative();
            }
        });

        return apiCallHelper.execute();
    }

    /************************************************************************
     * Pause following of a route
     *
     * This method pauses the following of the route. This interrupts the callbacks for RemainingDistance and ETA updates.
     * In addition a follow me calculation for a new route starting at the current GPS position is triggered.
     * If the calculation succeeds, a RouteComplete callback is triggered.
     * For accessing the rerouted route the getPausedFollowMeRoute() method can be used.
     * It returns the newly calculated rerouted route as object.
     * This rerouted route may be altered as necessary and simulated by the startSimulatedFollowMeRoute() method.
     * When it has to be followed again, the continueFollowMeRoute() method is usable.
     *
     * The following diagram shows the availability of the pauseFollowMeRoute method during the lifecycle of Api.
     * <br>
     * <br>
     * <img src="doc-files/pauseFollowMeRoute01.png">
     ************************************************************************/
    public ApiError pauseFollowMeRoute() {
        // Pausing also starts a new calculation from the current position; fetch that route
        // afterwards with getPausedFollowMeRoute.
        if(MapView.isValidThread()){
            return pauseFollowMeRouteNative() ;
        }

        ApiCallHelper<ApiError> apiCallHelper =
            new ApiCallHelper<ApiError>(new Callable<ApiError>() {

            @Override
            public ApiError call() throws Exception {
                return pauseFollowMeRouteNative();
            }
        });

        return apiCallHelper.execute();
    }

    /************************************************************************
     * tell if a route is paused for a reroute calculation
     *
     * This method tells if a route is actually paused for a reroute calculation.
     * It is only true, if either startFollowMeRoute() or continueFollowMeRoute() has been called previously, but
     * this route is not expired yet (in other words: this route itself has not been lost via a reroute).
     * That means, if the pauseFollowMeRoute() has been called for this route, it is true, else not.
     *
     * The following diagram shows the availability of the isFollowMeRoutePausing method during the lifecycle of Api.
     * <br>
     * <br>
     * <img src="doc-files/isFollowMeRoutePausing01.png">
     ************************************************************************/
    public boolean isFollowMeRoutePausing() {
        // Result is boxed as Boolean by the Callable and unboxed on return.
        if(MapView.isValidThread()){
            return isFollowMeRoutePausingNative() ;
        }

        // If execute() returned null, unboxing into boolean would throw a NullPointerException.
        ApiCallHelper<Boolean> apiCallHelper =
            new ApiCallHelper<Boolean>(new Callable<Boolean>() {

            @Override
            public Boolean call() throws Exception {
                return isFollowMeRoutePausingNative();
            }
        });

        return apiCallHelper.execute();
    }

    /************************************************************************
     * Continue following of a route
     *
     * This method continues the following of a route that was already paused manually
     * for a reroute calculation (not automatically GPS-position invoked) before.
     * That means, for this purpose beforehand the pauseFollowMeRoute() has been called.
     * In this case a follow me calculation for the paused route starting at the current vehicle position is started.
     * If the calculation succeeds, callbacks for RemainingDistance and ETA are triggered again.
     * If the vehicle has left the route, a RouteComplete callback is triggered.
     * If the rerouted route for following again is altered e.g. with simulated following here the closest
     * collection point of this route to the current vehicle position has to be set before continuing following.
     * This is done by refreshCurrentStatus() method, before calling this method (continueFollowMeRoute()).
     * If the vehicle has left the route, please use the startFollowMeRoute() method with a newly
     * calculated followme route
     *
     * The following diagram shows the availability of the continueFollowMeRoute method during the lifecycle of Api.
     * <br>
     * <br>
     * <img src="doc-files/continueFollowMeRoute01.png">
     ************************************************************************/
    public ApiError continueFollowMeRoute() {
        // Only meaningful after pauseFollowMeRoute; refreshCurrentStatus must run first when the
        // paused route was altered.
        if(MapView.isValidThread()){
            return continueFollowMeRouteNative() ;
        }

        ApiCallHelper<ApiError> apiCallHelper =
            new ApiCallHelper<ApiError>(new Callable<ApiError>() {

            @Override
            public ApiError call() throws Exception {
                return continueFollowMeRouteNative();
            }
        });

        return apiCallHelper.execute();
    }

    /************************************************************************
     *  Stop following of a route
     *
     * This method stops the following of the current route.
     *
     * The following diagram shows the availability of the stopFollowMeRoute method during the lifecycle of Api.
     * <br>
     * <br>
     * <img src="doc-files/stopFollowMeRoute01.png">
     ************************************************************************/
    public ApiError stopFollowMeRoute() {
        // The stop request for the route behind this handle goes to the native side on either
        // path.
        if(MapView.isValidThread()){
            return stopFollowMeRouteNative() ;
        }

        ApiCallHelper<ApiError> apiCallHelper =
            new ApiCallHelper<ApiError>(new Callable<ApiError>() {

            @Override
            public ApiError call() throws Exception {
                return stopFollowMeRouteNative();
            }
        });

        return apiCallHelper.execute();
    }

    /************************************************************************
     * start vehicle position simulation for the route
     *
     * This method calculates and runs a virtual vehicle position simulation for following a route.
     *
     * The following diagram shows the availability of the startSimulatedFollowMeRoute method during the lifecycle of Api.
     * <br>
     * <br>
     * <img src="doc-files/startSimulatedFollowMeRoute01.png">
     ************************************************************************/
    public ApiError startSimulatedFollowMeRoute() {
        // Runs a simulated vehicle position on the route instead of real position data.
        if(MapView.isValidThread()){
            return startSimulatedFollowMeRouteNative() ;
        }

        ApiCallHelper<ApiError> apiCallHelper =
            new ApiCallHelper<ApiError>(new Callable<ApiError>() {

            @Override
            public ApiError call() throws Exception {
                return startSimulatedFollowMeRouteNative();
            }
        });

        return apiCallHelper.execute();
    }

    /************************************************************************
     * Show route on map
     *
     * This method shows the appropriate route on the KartenViewer of the user interface.
     *
     * The following diagram shows the availability of the showOnMapFollowMeRoute method during the lifecycle of Api.
     * <br>
     * <br>
     * <img src="doc-files/showOnMapFollowMeRoute01.png">
     ************************************************************************/
    public ApiError showOnMapFollowMeRoute() {
        if(MapView.isValidThread()){
            return showOnMapFollowMeRouteNative() ;
        }

        ApiCallHelper<ApiError> apiCallHelper =
            new ApiCallHelper<ApiError>(new Callable<ApiError>() {

            @Override
            public ApiError call() throws Exception {
                return showOnMapFollowMeRouteNative();
            }
        });

        return apiCallHelper.execute();
    }

    /***********************************************************************
     * Show remaining collection point guidance - success
     *
     * This method activates or deactivates the showing of the remaining CPs in the KartenViewer of the user interface.
     * Requesting this method with bShow = true automatically triggers the GPSxx.LocationChanged event.
     * <br>
     * <br>
     * <img src="doc-files/showRemainingCollectionPoints01.png">
     *
     * @param bShow flag if show of remaining collection points on map should be enabled
     * @return On success, returns info.ApiError_NO_ERROR.
     *        In case of invalid handle, info.ApiError_INVALID_HANDLE is returned.
     *        In case the auto position is not switched on, info.ApiError_NOT_ALLOWED is returned.
     *************************************************************************/
    public ApiError showRemainingCollectionPoints(final boolean bShow) {
        // bShow is captured as final so the Callable passes the same flag that the caller gave.
        if(MapView.isValidThread()){
            return showRemainingCollectionPointsNative(bShow) ;
        }

        ApiCallHelper<ApiError> apiCallHelper =
            new ApiCallHelper<ApiError>(new Callable<ApiError>() {

            @Override
            public ApiError call() throws Exception {
                return showRemainingCollectionPointsNative(bShow);
            }
        });

        return apiCallHelper.execute();
    }

    /***********************************************************************
     * Get number of remaining collection points - success
     *
     * This method returns the number of remaining CPs of a given route.
     * A remaining CP is one not yet visited by the vehicle.
     * Only in situation, that a kind of realtime data used for route computation, enables manual refresh of the
     * route in the way that already visited CPs are removed from route.
     *
     * <br>
     * <br>
     * <img src="doc-files/getRemainingCollectionPointsNum01.png">
     *
     * @return remaining CPs count, if route handle was invalid or the route does not contain any collection points, zero is returned
     *************************************************************************/
    public int getRemainingCollectionPointsNum() {
        // Documented to return zero both for an invalid handle and for a route without collection
        // points, so zero does not tell these cases apart.
        if(MapView.isValidThread()){
            return getRemainingCollectionPointsNumNative() ;
        }

        // As with isFollowMeRoutePausing, execute() returning null would throw a
        // NullPointerException on unboxing to int.
        ApiCallHelper<Integer> apiCallHelper =
            new ApiCallHelper<Integer>(new Callable<Integer>() {

            @Override
            public Integer call() throws Exception {
                return getRemainingCollectionPointsNumNative();
            }
        });

        return apiCallHelper.execute();
    }

    /************************************************************************
     * Get the paused FollowMe-route
     *
     * This method returns the route object that is set into the paused state like described in the pauseFollowMeRoute() method above.
     * On this route object the method simulate() can be called, to make followme route simulation with different speed possible
     * or the method refreshCurrentStatus() can be called, so the route start is set to the correct position before continuing.
     * Prior to calling the method pauseFollowMeRoute, the rerouted route can simply be saved to disk for restoration at later time
     * with the method FollowMeRoute::calculateRouteFromFile(). However if the origin route should be supplemented, the rerouted route must
     * be always saved too, so the deviation from the origin route can be recognized.
     *
     * The following diagram shows the availability of the getPausedFollowMeRoute method during the lifecycle of Api.
     * <br>
     * <br>
     * <img src="doc-files/getPausedFollowMeRoute01.png">
     *
     * @return returns the route object which is set to the paused state
     *************************************************************************/
    public static FollowMeRoute getPausedFollowMeRoute() {
        // Static and instance-free; returns the route left by the last pauseFollowMeRoute call, as
        // the doc above describes.
        if(MapView.isValidThread()){
            return getPausedFollowMeRouteNative() ;
        }

        ApiCallHelper<FollowMeRoute> apiCallHelper =
            new ApiCallHelper<FollowMeRoute>(new Callable<FollowMeRoute>() {

            @Override
            public FollowMeRoute call() throws Exception {
                return getPausedFollowMeRouteNative();
            }
        });

        return apiCallHelper.execute();
    }

    /**
     * Constructors are private; routes come only from calculateFollowMeRoute,
     * getPausedFollowMeRoute, native code or CREATOR.
     */
    private FollowMeRoute(int handle) {
        super(handle);
    }


    private FollowMeRoute(Integer object) {
        super(object);
    }

    private FollowMeRoute(final Parcel in) {
        super(in);
    }
    
    /**
     * Android finds this CREATOR by name to rebuild a FollowMeRoute from a Parcel through Handle's
     * Parcel constructor.
     */
    public final static Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public FollowMeRoute createFromParcel(Parcel in) {
            return new FollowMeRoute(in);
        }

        @Override
        public FollowMeRoute[] newArray(int size) {
            return new FollowMeRoute[size];
        }
    };
    static {
        // Loads the native library before the first native call on this class, because the class
        // may be used before any other one.
        System.loadLibrary("maptripApi");
    }


}
