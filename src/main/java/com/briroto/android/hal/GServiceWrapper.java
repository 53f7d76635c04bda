/*
 * Declares a service lifecycle bound to one GBriroto at start, with an active flag toggled while
 * it runs.
 */
package com.briroto.android.hal;

import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GCommon;

/**
 * Starts and stops the SDK's Android service for a Briroto instance.
 */
public interface GServiceWrapper extends GCommon
{
    public void start(GBriroto briroto);
    public void stop();
    public void setActive(boolean active);
}
