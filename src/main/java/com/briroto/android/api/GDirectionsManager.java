package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * GDirectionsManager manages travel mode and activity recognition.
 */
public interface GDirectionsManager extends GCommon {
    /**
     * Gets the travel mode.
     * @return the travel mode
     */
    public int getTravelMode();

    /**
     * Sets the travel mode.
     * @param travelMode the travel mode
     */
    public void setTravelMode(int travelMode);

    /**
     * Enables the activity recognition.
     * @param enabled whether the activity recognition is enabled
     */
    public void enableActivityRecognition(boolean enabled);

    /**
     * Checks whether the activity recognition is enabled.
     * @return whether the activity recognition is enabled.
     */
    public boolean isActivityRecognitionEnabled();

    /**
     * Returns the current activity of the device.
     * @return the current activity of the device.
     */
    public int getDeviceActivity();
} /* end interface GDirectionsManager */
