package de.velravik.android.maptripapi;

import android.os.Parcel;
import android.os.Parcelable;

import de.velravik.android.api.Position;
import de.velravik.android.api.internal.ApiCallHelper;
import de.velravik.android.api.internal.Handle;
import de.velravik.android.api.view.MapView;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.TrafficMode;
import de.velravik.android.maptripapi.enums.TrafficSortMode;

import java.util.concurrent.Callable;

/**
 * This class is a traffic event currently existing for the calculated route.
 * 
 */
public final class Traffic extends Handle {
	private native static ApiError setHandlingModeNative(TrafficMode handlingMode);

	/**
	 * Sets the handling of TMC events
	 * 
	 * @param handlingMode
	 *            activate RouteWatcher, ignore all TMC events or activate Traffic Provider
	 * @return the result of the function as ApiError
	 */
	static public ApiError setHandlingMode(final TrafficMode handlingMode) {
	    ApiError e = null;
        
        // Every static traffic call follows the MapView thread rule; off-thread calls block until
        // ApiCallHelper returns.
        if (MapView.isValidThread()) {
            e = setHandlingModeNative(handlingMode);
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                public ApiError call() throws Exception {
                    return setHandlingModeNative(handlingMode);
                }
            });
            
            e = apiCall.execute();
        }
        return e;
	}

	private native static TrafficMode getHandlingModeNative();

	/**
	 * Gets the handling of TMC events
	 * 
	 * @return the traffic mode
	 */
	static public TrafficMode getHandlingMode() {
	    TrafficMode handlingModeNative = null;
        
        if (MapView.isValidThread()) {
            handlingModeNative = getHandlingModeNative();
        } else {
            ApiCallHelper<TrafficMode> apiCall = new ApiCallHelper<TrafficMode>(new Callable<TrafficMode>() {
                public TrafficMode call() throws Exception {
                    return getHandlingModeNative();
                }
            });
            
            handlingModeNative = apiCall.execute();
        }
        return handlingModeNative;
	}

	/**
	 * iDistanceInMeter widens the search corridor around the route; e.g. 500 counts events up to
	 * 500 m from it.
	 */
	private native static boolean isTrafficOnRouteNative(int iDistanceInMeter);

	/**
	 * Checks whether traffic events are on a calculated route or not.
	 * 
	 * @param iDistanceInMeter
	 *            The maximum distance from the route to get traffic.
	 * 
	 * @return true if at least one TMC traffic event is on a calculated route,
	 *         otherwise false.
	 */
	static public boolean isTrafficOnRoute(final int iDistanceInMeter) {
	    boolean trafficOnRouteNative = false;
        
        if (MapView.isValidThread()) {
            trafficOnRouteNative = isTrafficOnRouteNative(iDistanceInMeter);
        } else {
            ApiCallHelper<Boolean> apiCall = new ApiCallHelper<Boolean>(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return isTrafficOnRouteNative(iDistanceInMeter);
                }
            });
            
            // Unboxed from Boolean; a null result from ApiCallHelper would throw
            // NullPointerException here.
            trafficOnRouteNative = apiCall.execute();
        }
        return trafficOnRouteNative;
	}

	/**
	 * Passing true for bOnlyInRoute limits the list to events on the route; the order follows
	 * sortMode.
	 */
	private native static Iterable<Traffic> getEventsIteratorNative(TrafficSortMode sortMode, boolean bOnlyInRoute);
	
	static public Iterable<Traffic> getEventsIterator(final TrafficSortMode sortmode, 
	        final boolean bOnlyInRoute) {
	    
	    Iterable<Traffic> eventsIteratorNative = null;
	    
	    if (MapView.isValidThread()) {
            eventsIteratorNative = getEventsIteratorNative(sortmode, bOnlyInRoute);
        } else {
            ApiCallHelper<Iterable<Traffic>> apiCall = new ApiCallHelper<Iterable<Traffic>>(new Callable<Iterable<Traffic>>() {
                public Iterable<Traffic> call() throws Exception {
                    return getEventsIteratorNative(sortmode, bOnlyInRoute);
                }
            });
            
            eventsIteratorNative = apiCall.execute();
        }
        return eventsIteratorNative;
	}

	/**
	 * Takes five event codes plus the jam length in meters, matching the public wrapper's
	 * parameters in the same order.
	 */
	native private static String getEventDescriptionForEventCodeNative(int nEvent1, int nEvent2, int nEvent3, 
			int nEvent4, int nEvent5, int nLength);

	/**
	 * This method creates a descriptive string out of an event code with multiple values.
	 * 
	 * @param nEvent1
	 *            The first event code.
	 * @param nEvent2
	 *            The second event code.
	 * @param nEvent3
	 *            The third event code.
	 * @param nEvent4
	 *            The fourth event code.
	 * @param nEvent5
	 *            The fifth event code.
	 * @param nLength
	 *            The length of the jam in meters.
	 * 
	 * @return A descriptive string.
	 */
	static public String getEventDescriptionForEventCode(final int nEvent1, final int nEvent2, final int nEvent3,
			final int nEvent4,final int nEvent5, final int nLength) {
	    
	    String eventDescriptionForEventCodeNative = null;
	    
	    if (MapView.isValidThread()) {
            eventDescriptionForEventCodeNative = getEventDescriptionForEventCodeNative(nEvent1, nEvent2,
                nEvent3, nEvent4, nEvent5, nLength);
        } else {
            ApiCallHelper<String> apiCall = new ApiCallHelper<String>(new Callable<String>() {
                public String call() throws Exception {
                    return getEventDescriptionForEventCodeNative(nEvent1, nEvent2, nEvent3, nEvent4, nEvent5, nLength);
                }
            });
            
            eventDescriptionForEventCodeNative = apiCall.execute();
        }
	    return eventDescriptionForEventCodeNative;
	}

	/**
	 * Instance call: reroutes around this particular event.
	 */
	private native ApiError rerouteNative();
	
	/**
	 * This calculates a new route for the original destination. With this
	 * action the detected traffic event will be bypassed.
	 * 
	 * @return The result of the method.
	 */
	public ApiError reroute() {
	    ApiError e = null;
	    
	    if (MapView.isValidThread()) {
            e = rerouteNative();
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                public ApiError call() throws Exception {
                    return rerouteNative();
                }
            });
            
            e = apiCall.execute();
        }
	    return e;
	}
	
	private native static ApiError ignoreAllNative();
	
	/**
	 * Ignore all traffic events which are not marked as ignored till now.
	 * This removes all entries which are resolved from the traffic list. This
	 * will not immediately activate a Traffic Watcher.
	 * 
	 * @return The result of the method.
	 */
	static public ApiError ignoreAll() {
	    ApiError e = null;
	    
	    if (MapView.isValidThread()) {
            e = ignoreAllNative();
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                public ApiError call() throws Exception {
                    return ignoreAllNative();
                }
            });
            
            e = apiCall.execute();
        }
	    return e;
	}

	private native static void initTrafficCallbacks();

	/**
	 * Only one listener is held; registering another one replaces the previous one.
	 */
	private static TrafficListener trafficListener;
	
	public static void registerTrafficListener(TrafficListener listener) {
		trafficListener = listener;
		// Native callbacks are set up after the field is assigned, so an event arriving straight
		// away already finds the listener.
		initTrafficCallbacks();
	}

	public native long getTrafficId();
	
	public native String getStreetName();
	
	public native String getDirectionFrom();
	
	public native String getDirectionTo();
	
	public native int getLength();
	
	public native long getUpdateClasses();
	
	public native int getSpeed();
	
	public native String getStartLocation();
	
	public native Position getStartPosition();
	
	public native String getEndLocation();
	
	public native Position getEndPosition();
	
	public native String getEventDescription();
	
	/**
	 * Index selects one of the event codes stored on this event.
	 */
	public native int getEvent(int index);

	/**
	 * Private constructors keep creation to the native iterators and parcelling.
	 */
	private Traffic(int defaultHandle) {
		super(defaultHandle);
	}
	
	private Traffic(Integer defaultHandle) {
        super(defaultHandle);
    }

	private Traffic(Parcel in) {
		super(in);
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public Traffic createFromParcel(Parcel in) {
			return new Traffic(in);
		}

		public Traffic[] newArray(int size) {
			return new Traffic[size];
		}
	};

	static {
		System.loadLibrary("maptripApi");
	}
}
