/*
 * Feeds position fixes to native code and toggles the send-to-server GPS mode. registerListener
 * stores one GPSListener and then initialises the native callbacks.
 */
package de.velravik.android.mti;

import de.velravik.android.mti.enums.GpsMsgType;

public final class GPS {
	private static GPSListener gpsListener;

	public static void registerListener(GPSListener listener) {
		gpsListener = listener;
		initGPSCallbacks();
	}

	private static native void initGPSCallbacks();
		
	/**
	 * Time is passed as separate hour, minute, second, day, month and year fields plus a time zone
	 * offset. The dilution values hdop and vdop are passed as ints.
	 */
	public native static int sendGpsData(double longitude, double latitude, double altitude, double groundSpeed, double course, int hdop, int vdop, GpsMsgType msgType, int hour, int minute, int second, int day, int month, int year, int timeDeltaTimeZone);
	public native static int setGpsModeSendToServer(boolean activate);

}
