/*
 * Callback for activity recognition results, receiving an activity code and a confidence value.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * Told the user's detected activity and its confidence.
 */
public interface GActivityListener extends GCommon
{
    public void activityRecognized(int activity, int confidence);
}
