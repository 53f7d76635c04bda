package de.velravik.android.api.sensor;

/**
 * Receives compass headings from iwSensorManager.
 */
public interface iwSensorManagerListener {

	/**
	 * Notifies the listener of a compass change and the actual opening angle.
	 * 
	 * @param angle
	 *            The azimuth in degree
	 * @param sectorRange
	 *            the opening angle
	 */
	void compassChange(double angle, double sectorRange);
}
