/*
 * Wraps a native route waypoint held by handle, covering its address parts, names, elevation,
 * routing modes, POI data, via-point radius, options and user attributes. Almost all of these are
 * direct native getters and setters. The public constructors get a new handle from a static native
 * call (an empty waypoint, one built from an address, or one based on another waypoint) and pass
 * it to Handle. Only getPosition and getWaypointsFromFile check MapView.isValidThread and may
 * route the call through ApiCallHelper. The private Integer and Parcel constructors are the ones
 * Task.getResult and CREATOR use.
 */
package de.velravik.android.maptripapi;

import android.os.Parcel;
import android.os.Parcelable;

import de.velravik.android.api.Position;
import de.velravik.android.api.internal.ApiCallHelper;
import de.velravik.android.api.internal.Handle;
import de.velravik.android.api.view.MapView;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.ReroutingMode;
import de.velravik.android.maptripapi.enums.RouteGuidanceToRouteMode;
import de.velravik.android.maptripapi.enums.RoutingMode;
import de.velravik.android.maptripapi.enums.WptOption;

import java.util.concurrent.Callable;

public final  class Waypoint extends Handle {
	
	/**
	 * Returns a waypoint with the current GPS position. 
	 * 
	 * @return The waypoint at the current GPS position
	 */
	native public static Waypoint createCurrentGPSPosWaypoint();
	
	native private static int create();
	
	/**
	 * create() is evaluated as the argument to super, which a static call allows. Class
	 * initialization has already loaded the native library before this runs.
	 */
	public Waypoint() {
		super(create());
	}
	
	native private static int createAddressWaypoint(String pszCountry, 
			String pszCity, String pszDistrict, String pszZIP, 
			String pszStreet, String pszHousenr);
	
	public Waypoint(String pszCountry, String pszCity, String pszDistrict,
			String pszZIP, String pszStreet, String pszHousenr) {
		// The address parts go to native code as given, and the handle it returns becomes this
		// waypoint's handle.
		super (createAddressWaypoint(pszCountry,pszCity,pszDistrict,pszZIP,pszStreet,pszHousenr));
	}
	
	
	native private static int clone(Waypoint refSourceObj);
	
	/**
	 * Native code receives the source waypoint and returns the handle that this new wrapper then
	 * holds.
	 */
	public Waypoint(Waypoint refSourceObj) {
		super(clone(refSourceObj));
	}

	/**
	 * These accessors call native code on the caller's thread, with no isValidThread check; the
	 * setters report their outcome as ApiError.
	 */
	native public String getCountry();

	native public ApiError setCountry(String szCountry);

	native public String getCity();

	native public ApiError setCity(String szCity);

	native public String getZIP();

	native public ApiError setZIP(String szZIP);

	native public String getHouseNo();

	native public ApiError setHouseNo(String szHouseNo);

	native public String getState();

	native public ApiError setState(String szState);

	native public String getStreet();

	native public ApiError setStreet(String szStreet);

	native public String getDistrict();

	native public ApiError setDistrict(String szDistrict);

	native public String getName();

	native public ApiError setName(String szName);

	native public double getElevation();

	native public ApiError setElevation(double dElevationInKM);

	native public RoutingMode getInitialRoutingMode();
	
	native public ApiError setInitialRoutingMode(RoutingMode eMode);
	
	native public ReroutingMode getReRoutingMode();
	
	native public ApiError setReRoutingMode(ReroutingMode eMode);
	
	native public RouteGuidanceToRouteMode getRouteGuidanceToRouteMode();
	
	native public ApiError setRouteGuidanceToRouteMode(RouteGuidanceToRouteMode eMode);
	
	native public String getAliasName();
	
	native public ApiError setAliasName(String szAliasName);
	
	native public double getDistance();

	private native Position getPositionNative();
	
	/**
	 * Retrieves the position of the waypoint. Please note that the position of a
	 * waypoint is not necessarily route-relevant, e.g. when dealing with an 
	 * via-point that is off-road.
	 * 
	 * @return the position of the waypoint
	 */
	public Position getPosition() {
	    Position positionNative = null;
        
        // Called directly when MapView reports the thread as valid; otherwise the call goes
        // through a Callable given to ApiCallHelper.execute, and its result is returned as is.
        if (MapView.isValidThread()) {
            positionNative = getPositionNative();
        } else {
            ApiCallHelper<Position> apiCall = new ApiCallHelper<Position>(new Callable<Position>() {
                public Position call() throws Exception {
                    return getPositionNative();
                }
            });
            
            positionNative = apiCall.execute();
        }
        return positionNative;
	}
	
	native public ApiError setPosition(Position ptPosition);

	native public String getPoiName();
	
	native public String getPoiIcon();
	
	native public ApiError setPoiIcon(String szPoiIconFile);
	
	native public PoiCategory getPoiCategory();
	
	native public int getIterationIndex();
	
	native public double getViaPointRadius();
	
	native public ApiError setViaPointRadius(double dViaPointRadiusInKm);
	
	native public String getFavoriteTag();
	
	native public ApiError setFavoriteTag(String pszTag);
	
	/**
	 * Unlike the other setters, setOption returns a boolean instead of an ApiError.
	 */
	native public boolean setOption(WptOption option, boolean enable);
	
	native public boolean getOption(WptOption option);
	
	native private static Iterable<Waypoint> getWaypointsFromFileNative(String route_filename);
	
	/**
	 * This method reads the waypoints from a rte-, wpt-, gpx- or amf-file. The
	 * waypoints inside the rte or gpx file must have valid lat/lon values in
	 * WGS-84. The altitude is ignored.
	 * 
	 * @param route_filename
	 *            The path of the file.
	 * @return The Iterable of waypoints or null if the file couldn't be read.
	 * 
	 */
	public static Iterable<Waypoint> getWaypointsFromFile(final String route_filename) {
	    Iterable<Waypoint> waypointsFromFileNative = null;
        
        // Same dispatch as getPosition; the parameter is final so the anonymous Callable can
        // capture it.
        if (MapView.isValidThread()) {
            waypointsFromFileNative = getWaypointsFromFileNative(route_filename);
        } else {
            ApiCallHelper<Iterable<Waypoint>> apiCall = new ApiCallHelper<Iterable<Waypoint>>(new Callable<Iterable<Waypoint>>() {
                public Iterable<Waypoint> call() throws Exception {
                    return getWaypointsFromFileNative(route_filename);
                }
            });
            
            waypointsFromFileNative = apiCall.execute();
        }
        return waypointsFromFileNative;
	}

    /**
     * User attributes are free-form string pairs that native code stores and reads by key.
     */
    native public String getUserAttribute(String key);
    
    native public ApiError setUserAttribute(String key, String value);

	private Waypoint(int defaultHandle) {
		super(defaultHandle);
	}
	
	/**
	 * Task.getResult reflectively calls a declared Integer constructor, so this overload lets a
	 * Task produce a Waypoint.
	 */
	private Waypoint(Integer defaultHandle) {
        super(defaultHandle);
    }

	private Waypoint(Parcel in) {
		super(in);
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public Waypoint createFromParcel(Parcel in) {
			return new Waypoint(in);
		}

		// Returns an array of the requested size filled with nulls.
		public Waypoint[] newArray(int size) {
			return new Waypoint[size];
		}
	};

	static {
		// Loaded during class initialization, before the public constructors call their native
		// create methods.
		System.loadLibrary("maptripApi");
	}
}
