/*
 * Bridges a FlightStatusJob to a FlightLocationProvider: a parsed position goes to locationChanged
 * and a failure to onRequestFailed, each of which schedules the next poll while the provider is
 * started; flight detection results are ignored.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;

class ProviderListenerAdapter implements FlightStatusListener {
    private FlightLocationProvider provider;


    public ProviderListenerAdapter(FlightLocationProvider provider) {
        this.provider = provider;
    }

    @Override
    public void locationChanged(GLocation location) {
        provider.locationChanged(location);
    }

    @Override
    public void onFlightDetected(String jsonResponse, GPrimitive handoffParams, boolean serviceActive) {
        // Nothing to do here.
    }

    @Override
    public void onRequestFailed() {
        provider.onRequestFailed();
    }
}
