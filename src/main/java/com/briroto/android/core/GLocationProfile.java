/*
 * Declares the settings taken by GLocationProvider.applyProfile. CoreFactory.createProfile builds
 * one from profile, mode, source, priority, distance and frequency; it has no parameters for
 * accuracy, activity or auto-pause.
 */
package com.briroto.android.core;

/**
 * Location tracking settings: mode, source, priority, distance and frequency.
 */
public interface GLocationProfile extends GCommon
{
    public int getProfile();
    public int getMode();
    public int getSource();
    public double getDistance();
    public double getAccuracy();
    public int getFrequency();
    public int getPriority();
    public int getActivity();
    public boolean isAutoPauseEnabled();
    public boolean isEqual(GCommon other);
}
