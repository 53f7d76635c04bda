package de.velravik.android.maptripapi;

import android.os.Parcel;
import android.os.Parcelable;

import de.velravik.android.api.internal.ApiCallHelper;
import de.velravik.android.api.internal.Handle;
import de.velravik.android.api.view.MapView;
import de.velravik.android.maptripapi.enums.ApiError;

import java.util.concurrent.Callable;

/**
 * The RouteComparison class represents a difference comparison between two routes. 
 * A difference comparison represents the difference between 
 * the route currently used for navigating 
 * and a suggested alternative route computed on a remote server. 
 * The object holds an oversimplifies presentation of the differences for display,
 * the difference mesh, and some statistics about the new route.
 */
 
public final class RouteComparison extends Handle {
	
    /**
     * Switches to the update route. This just guides to the updated route, it
     * does not calculate for example the updated location on the old route,
     * this will be set as next step.
     */
    public ApiError useUpdatedRoute()
    {
        // Switches guidance to the updated route only. Any position on the old route is not
        // carried over.
        if (MapView.isValidThread()) {
            return useUpdatedRouteNative();
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {

                @Override
                public ApiError call() throws Exception
                {
                    return useUpdatedRouteNative();
                }
            });
            return apiCall.execute();
        }
    }

	/**
	 * Get all regions where the old route and the new updated route differ.
	 */
	public Iterable<Polygon> getDifferences() {
        // Each returned Polygon marks a region where the old and the updated route differ.
        if (MapView.isValidThread()) {
            return getDifferencesNative();
        } else {
            ApiCallHelper<Iterable<Polygon>> apiCall = new ApiCallHelper<Iterable<Polygon>>(
                            new Callable<Iterable<Polygon>>() {

                                @Override
                                public Iterable<Polygon> call() throws Exception
                                {
                                    return getDifferencesNative();
                                }
                            });
            return apiCall.execute();
        }
	}

	/**
	 * The native int is boxed into an Integer for the Callable and unboxed with intValue(). A null
	 * result would throw NullPointerException at this point.
	 */
	public int getLengthOfUpdatedRoute() {
        if (MapView.isValidThread()) {
            return getLengthOfUpdatedRouteNative();
        } else {
            ApiCallHelper<Integer> apiCall = new ApiCallHelper<Integer>(new Callable<Integer>() {

                @Override
                public Integer call() throws Exception
                {
                    return getLengthOfUpdatedRouteNative();
                }
            });
            return apiCall.execute().intValue();
        }
	};

	/**
	 * Driving time comes straight from native code. This class does not state its unit.
	 */
	public int getDrivingTimeOfUpdatedRoute() {
        if (MapView.isValidThread()) {
            return getDrivingTimeOfUpdatedRouteNative();
        } else {
            ApiCallHelper<Integer> apiCall = new ApiCallHelper<Integer>(new Callable<Integer>() {

                @Override
                public Integer call() throws Exception
                {
                    return getDrivingTimeOfUpdatedRouteNative();
                }
            });
            return apiCall.execute().intValue();
        }
	};
	
	/**
	 * Lengths of the old and updated route are meant to be compared with each other, using the
	 * same native units.
	 */
	public int getLengthOfOldRoute() {
        if (MapView.isValidThread()) {
            return getLengthOfOldRouteNative();
        } else {
            ApiCallHelper<Integer> apiCall = new ApiCallHelper<Integer>(new Callable<Integer>() {

                @Override
                public Integer call() throws Exception
                {
                    return getLengthOfOldRouteNative();
                }
            });
            return apiCall.execute().intValue();
        }
	};

	public int getDrivingTimeOfOldRoute() {
        if (MapView.isValidThread()) {
            return getDrivingTimeOfOldRouteNative();
        } else {
            ApiCallHelper<Integer> apiCall = new ApiCallHelper<Integer>(new Callable<Integer>() {

                @Override
                public Integer call() throws Exception
                {
                    return getDrivingTimeOfOldRouteNative();
                }
            });
            return apiCall.execute().intValue();
        }
	};

	private native ApiError useUpdatedRouteNative();

	private native Iterable<Polygon> getDifferencesNative();

	private native int getLengthOfUpdatedRouteNative();

	private native int getDrivingTimeOfUpdatedRouteNative();

	private native int getLengthOfOldRouteNative();

	private native int getDrivingTimeOfOldRouteNative();
	
	/**
	 * Instances come only from native code or from CREATOR. No public constructor exists.
	 */
	private RouteComparison(Parcel parcel)
	{
		super(parcel);
	}
	
	private RouteComparison(int handle)
	{
		super(handle);
	}

    private RouteComparison(Integer handle)
    {
        super(handle);
    }

    static {
        System.loadLibrary("maptripApi");
    }

    @SuppressWarnings("rawtypes")
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public RouteComparison createFromParcel(Parcel in) {
			return new RouteComparison(in);
		}

		public RouteComparison[] newArray(int size) {
			return new RouteComparison[size];
		}
	};
	
}
