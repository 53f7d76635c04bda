/*
 * Receives licence results: a validity flag, the device ID as a string, and a plain result for
 * setting the device name.
 */
package de.velravik.android.mti;

import de.velravik.android.mti.enums.ApiError;

public interface LicenceListener {
	
	public void checkMaptripLicenceResult(int requestId, boolean bValid,
    ApiError errorMsg);
	public void getDeviceIDResult(int requestId, String sID, ApiError errorMsg);
	public void setDeviceNameResult(int requestId, ApiError errorMsg);
}
