/*
 * Declares a pluggable source of fixes that is passed to GLocationManager.setLocationProvider. It
 * reports to a single GLocationListener and takes its settings through applyProfile.
 */
package com.briroto.android.core;

/**
 * Source of location fixes, driven by a GLocationProfile.
 */
public interface GLocationProvider extends GCommon
{
    public void start();
    public void stop();
    public boolean isStarted();
    public GLocation getLastKnownLocation();
    public void setLocationListener(GLocationListener listener);
    public void applyProfile(GLocationProfile profile);
}
