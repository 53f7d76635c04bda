/*
 * Declares location control. An app can plug in its own GLocationProvider, start and stop updates,
 * toggle filtering and profiles, apply a GLocationProfile and read the latest GLocation. Start and
 * stop report int codes.
 */
package com.briroto.android.api;

import com.briroto.android.core.GLocation;
import com.briroto.android.core.GLocationProfile;
import com.briroto.android.core.GLocationProvider;

/**
 * Public view of the location manager.
 */
public interface GLocationManager extends GEventSink {
    public void enableFiltering(boolean enabled);
    public void enableProfiles(boolean enabled);
    public GLocation getLocation();
    public void setLocationProvider(GLocationProvider provider);
    public int startLocation();
    public int stopLocation(boolean force);
    public boolean updateProfile(GLocationProfile locationProfile);
}
