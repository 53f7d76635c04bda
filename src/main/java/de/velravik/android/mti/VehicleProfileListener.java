/*
 * Receives vehicle profile results. getVehicleProfileResult returns the whole profile: export
 * data, VehicleType, a sub-type code, dimensions, weights and the load type.
 */
package de.velravik.android.mti;

import de.velravik.android.mti.enums.ApiError;
import de.velravik.android.mti.enums.VehicleType;

public interface VehicleProfileListener {
	
	public void getVehicleProfilesCountResult(int requestId, int returnedInteger, ApiError errorMsg);
	public void activateVehicleProfileResult(int requestId, ApiError errorMsg);
	public void getActiveVehicleProfileResult(int requestId, ApiError errorMsg, int returnedInteger);
	public void activateExtendedVehicleAttributesResult(int requestId, ApiError errorMsg);
	public void setExtendedVehicleAttributesResult(int requestId, ApiError errorMsg);
	/**
	 * vehicleSubType and loadType come back as plain ints, while vehicleType is an enum.
	 */
	public void getVehicleProfileResult(int requestId, ApiError errorMsg, String exportData, VehicleType vehicleType, int vehicleSubType, double height, double width, double length, double weight, double axleWeight, int loadType);

}
