package de.velravik.onlinegeocoder;

import de.velravik.android.maptripapi.Waypoint;

import java.util.List;

/**
 * Receives the result of an online geocoding request.
 */
public interface OnlineGeocodingFinishedListener {

	/**
	 * @param waypointList the addresses found, in internal coordinates; null when the request
	 *            failed
	 */
	void onGeocodingFinished(List<Waypoint> waypointList);
}
