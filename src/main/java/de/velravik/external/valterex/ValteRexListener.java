/*
 * Implements the parking SDK's callback interface by logging each event with its location and
 * timestamps; it keeps no state and forwards nothing.
 */
package de.velravik.external.valterex;

import android.content.Context;
import android.location.Location;

import de.velravik.util.Log;

import mobi.valterex.sdk.ValterexInterface;

/**
 * Receives the parking-detection SDK's events and writes them to the log.
 */
public class ValteRexListener implements ValterexInterface {

	private static final String TAG = "ValteRexListener";

	public ValteRexListener(Context context) {
	}

	@Override
	public void vacatedParking(Location location, long vacatedTimestamp) {
		Log.i(TAG, "vacatedParking " + location + " at " + vacatedTimestamp);
	}

	@Override
	public void lookingForParking(Location location) {
		Log.i(TAG, "lookingForParking " + location);
	}

	@Override
	public void newLocationReceived(Location location) {
		// Logged at verbose level, while the other events use info or, for activation failure,
		// error.
		Log.v(TAG, "newLocationReceived " + location);
	}

	@Override
	public void vehicleParked(Location location, long vacatedTimestamp, long parkingTimestamp) {
		// Both timestamps are logged as received, labelled vacated and parked.
		Log.i(TAG, "vehicleParked " + location + " vacated " + vacatedTimestamp + " parked " + parkingTimestamp);
	}

	@Override
	public void activationFailed(int statusCode) {
		// The status code is logged raw, with no interpretation.
		Log.e(TAG, "activationFailed " + statusCode);
	}

	@Override
	public void vacatedParkingCanceled() {
		Log.i(TAG, "vacatedParkingCanceled");
	}
}
