/*
 * Calls startStopLocation on the engine when the event flags have bit 2 set, ignoring every other
 * event.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;

/**
 * Handles configuration events.
 */
class ConfigListener implements GEventListener
{
    @Override
    public void eventsOccurred(GBriroto briroto, int category, int flags, Object data)
    {
        if ((flags & 2) != 0) {
            ((GBrirotoPrivate)briroto).startStopLocation();
        }
    }
}
