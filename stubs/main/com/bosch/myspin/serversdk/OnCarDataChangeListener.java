/*
 * Stand-in for the car head-unit SDK's car-data callback (com.bosch.myspin.serversdk
 * .OnCarDataChangeListener), which is not served.
 */
package com.bosch.myspin.serversdk;

import android.location.Location;

public interface OnCarDataChangeListener {
    void onDayNightModeChanged(boolean isNightMode);

    void onLocationUpdate(Location lastLocation);

    void onCarStationaryStatusChanged(boolean isCarStationary);
}
