package de.velravik.android.api.extension;

import de.velravik.android.api.exceptions.ApiException;
import de.velravik.android.maptripapi.enums.ApiError;

/**
 * Callbacks for the API lifecycle, license and mapview events, plus the gesture callbacks it
 * inherits.
 */
public interface ApiListener extends MapviewGestureListener {
	
	/**
	 * Signalizes that the API has been initialized.
	 */
    public void onApiInitialized();

    /**
     * Signalizes that the API has been uninitialized.
     * The parameter indicates if job of the Uninitialization is already done.
     * @param jobDone
     */
    public void onApiUninitialized(boolean jobDone);

    /**
     * Signalizes if some kind of error occurred during the initialization process of the API.
     * 
     * @param error
     * 				The possible error on api itself.
     * @param msg
     * 				The description of the unsuccessful initialization.
     */
    public void onApiInitError(ApiError error, String msg);

    /**
     * Signalizes if some kind of error occurred with the API license key.
     * 
     * @param error
     * 				The error regarding the license.
     */
    public void onApiLicenseError(ApiError error);

    /**
     * Signalizes that the API license key has been changed.
     */
    public void onApiLicenseChanged();
    
    /**
     * Signalizes that a native library has thrown an unhandled exception.
     * 
     * @param e The native exception.
     */
    public void onApiNativeException(ApiException e);

    /**
     * Signalizes that a mapview has been created and is now available.
     */
    public void onMapviewCreated();

    /**
     * Signalizes that the mapview used by the API is going to be switched.
     * 
     * @param switchStarted
     * 				<ul>
     * 					<li>true -> switch started</li>
     *  				<li>false -> switch done</li>
     * 				</ul>
     */
    public void onSwitchingMapview(boolean switchStarted);
}
