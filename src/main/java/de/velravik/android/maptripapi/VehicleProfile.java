/*
 * Wraps a native vehicle profile held by handle, with direct native getters and setters for
 * dimensions, axles, weights, loading and fuel values. Static natives return the active profile or
 * iterate over the profiles, optionally filtered by name. Only setAsActiveProfile and the get and
 * set of the attribute enable flag check MapView.isValidThread. When that check passes they call
 * native code at once; otherwise they wrap the call in a Callable and take the result from
 * ApiCallHelper.execute. All constructors are private: CREATOR uses the Parcel one and
 * Task.getResult reaches the Integer one by reflection.
 */
package de.velravik.android.maptripapi;

import android.os.Parcel;
import android.os.Parcelable;

import de.velravik.android.api.internal.ApiCallHelper;
import de.velravik.android.api.internal.Handle;
import de.velravik.android.api.view.MapView;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.VehicleSubType;
import de.velravik.android.maptripapi.enums.VehicleType;

import java.util.concurrent.Callable;

public final class VehicleProfile extends Handle {
	
	native public static VehicleProfile getActiveProfile();
	
	native public static Iterable<VehicleProfile> getVehicleProfileIterator();

	native public static Iterable<VehicleProfile> getVehicleProfileIteratorByName(String pszProfileName);
	
	native public String getProfileName();
	
	native public VehicleType getVehicleType();
	
	native public VehicleSubType getVehicleSubType();
	
	native public double getVehicleLength();
	
	native public double getVehicleHeight();
	
	native public double getVehicleWidth();
	
	native public int getVehicleNumAxles();
	
	native public double getVehicleTotalWeight();
	
	native public double getVehicleWeightPerAxle();
	
	native public int getVehicleLoading();
	
	native public double getVehicleFuelCityroad();
	
	native public double getVehicleFuelHighway();
	
	/**
	 * Each setter reports its outcome in the returned ApiError. Like the getters, the setters call
	 * native code directly on the caller's thread, without the isValidThread check.
	 */
	native public ApiError setVehicleLength(double dLengthInDm);
	
	native public ApiError setVehicleHeight(double dHeightInDm);
	
	native public ApiError setVehicleWidth(double dWidthInDm);
	
	native public ApiError setVehicleNumAxles(int iNumAxles);
	
	native public ApiError setVehicleTotalWeight(double dTotalWeightInDm);
	
	native public ApiError setVehicleWeightPerAxle(double dAxleWeightInDm);
	
	native public ApiError setVehicleLoading(int iLoading);
	
	native public ApiError setVehicleFuelCityroad(double dFuelLper100km);
	
	native public ApiError setVehicleFuelHighway(double dFuelLper100km);
	
	native private ApiError setAsActiveProfileNative();
	
	/**
	 * Sets this vehicleProfile as the active profile, so all routes calculate 
	 * with the given truck specific attributes
	 * 
	 *  @return the result of the function as ApiError
	 *  
	 */
	public ApiError setAsActiveProfile() {
	    ApiError e = null;
        
        // When MapView reports the current thread as valid, the native method is called directly;
        // otherwise it is wrapped in a Callable, and the value that ApiCallHelper.execute returns
        // is passed back unchanged.
        if (MapView.isValidThread()) {
            e = setAsActiveProfileNative();
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                public ApiError call() throws Exception {
                    return setAsActiveProfileNative();
                }
            });
            
            e = apiCall.execute();
        }
        return e;
	}
	
	native private ApiError setVehicleAttributesEnabledNative(boolean bEnable);
	
	/**
	 * Enables / disables the vehicle attributes in the vehicle profile
	 * 
	 * @param enable
	 *          If TRUE the vehicle attributes are enabled
	 * 
	 * @return the result of the function as ApiError
	 * 
	 */
	public ApiError setVehicleAttributesEnabled(final boolean enable) {
	    ApiError e = null;
        
        // This uses the same dispatch as setAsActiveProfile, and the parameter is final so that
        // the anonymous Callable can capture it.
        if (MapView.isValidThread()) {
            e = setVehicleAttributesEnabledNative(enable);
        } else {
            ApiCallHelper<ApiError> apiCall = new ApiCallHelper<ApiError>(new Callable<ApiError>() {
                public ApiError call() throws Exception {
                    return setVehicleAttributesEnabledNative(enable);
                }
            });
            
            e = apiCall.execute();
        }
        return e;
	}
	
	private native boolean getVehicleAttributesEnabledNative();

	/**
	 * Gets the enable state of the vehicle profile.
	 * 
	 * @return If TRUE, the vehicle profile is enabled. So the routing engine calculates
	 *        with the vehicle attributes.
	 */
	public boolean getVehicleAttributesEnabled() {
	    // The false default is never returned as it stands, because both branches assign the
	    // variable.
	    boolean vehicleAttributesEnabledNative = false;
        
        if (MapView.isValidThread()) {
            vehicleAttributesEnabledNative = getVehicleAttributesEnabledNative();
        } else {
            ApiCallHelper<Boolean> apiCall = new ApiCallHelper<Boolean>(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return getVehicleAttributesEnabledNative();
                }
            });
            
            // The Boolean from execute is unboxed into the primitive here, so a null result would
            // throw NullPointerException.
            vehicleAttributesEnabledNative = apiCall.execute();
        }
        return vehicleAttributesEnabledNative;
	}

	private VehicleProfile(int defaultHandle) {
		super(defaultHandle);
	}
	
	/**
	 * Task.getResult looks up a declared constructor taking Integer and calls it reflectively, so
	 * this overload lets a Task yield a VehicleProfile.
	 */
	private VehicleProfile(Integer defaultHandle) {
        super(defaultHandle);
    }

	/**
	 * Used by CREATOR.createFromParcel; restoring the handle is left to Handle's Parcel
	 * constructor.
	 */
	private VehicleProfile(Parcel in) {
		super(in);
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public VehicleProfile createFromParcel(Parcel in) {
			return new VehicleProfile(in);
		}

		// Returns an array of the requested size whose slots are all null.
		public VehicleProfile[] newArray(int size) {
			return new VehicleProfile[size];
		}
	};

	static {
		// The static initializer runs when the class is first initialized, so the library is
		// loaded before any native method here can be reached.
		System.loadLibrary("maptripApi");
	}
}
