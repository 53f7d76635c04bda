/*
 * Native calls to check a licence key, read the device ID and set a device name. One
 * LicenceListener is stored before the native callbacks are initialised.
 */
package de.velravik.android.mti;

public final class Licence {
	private static LicenceListener licenceListener;

	public static void registerListener(LicenceListener listener) {
		licenceListener = listener;
		initLicenceCallbacks();
	}

	private static native void initLicenceCallbacks();

	public native static int checkMaptripLicence(String sLicenceKey);
	public native static int getDeviceID();
	public native static int setDeviceName(String sDeviceName);
	
}
