package de.velravik.android.api.location;

import android.location.GpsStatus;

import de.velravik.android.api.Position;

/**
 * Location source abstraction that feeds positions to listeners and to the native api.
 */
public interface iwLocationManager {

	/**
	 * adds nmea listener
	 */
	void addNmeaListener(GpsStatus.NmeaListener listener);

	/**
	 * remove all internal provider and reinit
	 */
	void reInitLocationProvider();

	/**
	 * uses all installed providers to find the best position
	 */
	void doBestPossibleUpdate();

	/**
	 * adds the listener to receive updates from the GPS api, does nothing if the
	 * listener already exists
	 */
	void addListener(iwLocationListener listener);

	/**
	 * removes the listener from the gps api
	 */
	void removeListener(iwLocationListener listener);

	/**
	 * disables auto-update
	 */
	void disableLocationUpdates();

	/**
	 * enables auto-update
	 */
	void enableLocationUpdates();

	/**
	 * returns current Position or null
	 */
	Position getCurrentWGS84Position();

	/**
	 * stops the auto update
	 */
	void stop();

	/**
	 * restarts auto update
	 */
	void start();

	/**
	 * removes all resources and internal listener, should be called if the api will not be used later
	 */
	void uninit();

	/**
	 * if true, pauses sending updates to the c-api else it will autoresend gps locations
	 */
	void setApiUpdatePause(boolean pause);

	/**
	 * Speed factor for simulated playback; managers without simulation may ignore it.
	 */
	void setSimulationSpeed(int factor);

}
