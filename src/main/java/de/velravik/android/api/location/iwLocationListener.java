/*
 * Callbacks for reporting GPS enable state, provider status, fix changes and new locations.
 */
package de.velravik.android.api.location;

import android.location.Location;
import android.os.Bundle;

public interface iwLocationListener {

	void gpsDisabled();

	void gpsEnabled();

	void statusChanged(int status, Bundle extras);

	void gpsFix(boolean fixed);

	void newGPSLocation(Location location);

}
