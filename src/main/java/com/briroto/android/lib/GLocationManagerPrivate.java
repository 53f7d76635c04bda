/*
 * Declares the library-side location manager, which is itself a GLocationListener and a
 * GProximityListener, so location changes and region entries and exits can be fed to it directly.
 * It also holds the location provider, a proximity provider and location profiles, handles
 * geofences by string id and int action, and has start, stop and active state.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GLocationManager;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GLocationListener;
import com.briroto.android.core.GLocationProfile;
import com.briroto.android.core.GLocationProvider;
import com.briroto.android.core.GProximityListener;
import com.briroto.android.core.GProximityProvider;
import com.briroto.android.core.GRegion;

/**
 * Library-side location manager.
 */
public interface GLocationManagerPrivate extends GLocationManager, GLocationListener, GProximityListener
{
    boolean areProfilesEnabled();
    GLocationProfile getCurrentProfile();
    GLocationProvider getLocationProvider();
    int getLocationState();
    GLocationProfile getProfile(int profile);
    void handleGeofence(String geofenceId, int action);
    boolean isFilteringEnabled();
    void locationChanged(GLocation location);
    void regionEntered(GRegion region);
    void regionLeft(GRegion region);
    void restartProvider();
    void setActive(boolean active);
    void setProximityProvider(GProximityProvider provider);
    void start(GBrirotoPrivate briroto);
    void startMonitoring(GRegion region);
    /**
     * Takes a forceLocationProvider flag, as updateProfile takes a force flag.
     */
    void startStopLocation(boolean forceLocationProvider);
    void updateProfile(boolean force);
    void stateChanged(int state);
    void stop();
    void stopMonitoring(GRegion region);
}
