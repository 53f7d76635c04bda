/*
 * Receives the outcome of a FlightStatusJob: on success an optional locationChanged followed by
 * onFlightDetected, on failure only onRequestFailed.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;

public interface FlightStatusListener extends GCommon {
    void onFlightDetected(
            String jsonResponse,
            GPrimitive handoffParams,
            boolean serviceActive);

    void onRequestFailed();

    void locationChanged(GLocation location);
}
