/*
 * Reads and activates stored vehicle profiles by id and sets extended attributes such as size,
 * weight and load type. All calls are native, and one VehicleProfileListener is stored before the
 * callbacks are initialised.
 */
package de.velravik.android.mti;

public final class VehicleProfile {
	private static VehicleProfileListener vehicleprofileListener;

	public static void registerListener(VehicleProfileListener listener) {
		vehicleprofileListener = listener;
		initVehicleProfileCallbacks();
	}

	private static native void initVehicleProfileCallbacks();

	public native static int getVehicleProfilesCount();
	public native static int activateVehicleProfile(int vehicleProfileId);
	public native static int getActiveVehicleProfile();
	public native static int activateExtendedVehicleAttributes(boolean activate);
	/**
	 * Takes a profile id, dimensions and weights as doubles, and the load type as a bare int code.
	 */
	public native static int setExtendedVehicleAttributes(int vehicleProfileId, double height, double width, double length, double weight, double axleWeight, int loadType);
	public native static int getVehicleProfile(int vehicleProfileId);

}
