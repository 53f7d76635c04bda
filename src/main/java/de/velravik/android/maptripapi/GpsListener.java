package de.velravik.android.maptripapi;

import java.util.Date;

/**
 * The listener interface for Gps callbacks.
 */
public interface GpsListener
{
	/**
	 * Position update.
	 *
	 * @param latitude
	 *          the latitude
	 * @param longitude
	 *          the longitude
	 * @param altitude
	 *          the altitude
	 * @param speed
	 *          the speed
	 * @param heading
	 *          the heading
	 * @param accuracy
	 *          the accuracy
	 * @param timestamp
	 *          the timestamp
	 */
	public void positionUpdate(double latitude, double longitude, double altitude, double speed, double heading, double accuracy, Date timestamp);
}
