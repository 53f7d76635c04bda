/*
 * Declares GPS callbacks: one result method per request, each with a requestId and an ApiError.
 * onGps delivers a position fix with the same fields that sendGpsData takes.
 */
package de.velravik.android.mti;

import de.velravik.android.mti.enums.ApiError;
import de.velravik.android.mti.enums.GpsMsgType;

public interface GPSListener {
	
	public void sendGpsDataResult(int requestId, ApiError errorMsg);
	public void setGpsModeSendToServerResult(int requestId, ApiError errorMsg);
	public void startCreatingNmeaFileResult(int requestId, ApiError errorMsg);
	public void stopCreatingNmeaFileResult(int requestId, ApiError errorMsg);
	public void appendGpsSignalToNmeaFileResult(int requestId, ApiError errorMsg);
	/**
	 * Here hdop and vdop arrive as doubles, while sendGpsData takes them as ints.
	 */
	public void onGps(double longitude, double latitude, double altitude, double groundSpeed, double course, double hdop, double vdop, GpsMsgType msgType, int hour, int minute, int second, int day, int month, int year, int timeDeltaTimeZone);

}
