package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * GEventListener defines a single method that handles GEvents.
 */
public interface GEventListener extends GCommon {
    /**
     * Called when one or more events have occurred.
     * The caller is responsible for checking the category and eventCode
     * of each event in the array and taking appropriate action.
     * @param briroto the GBriroto that sent the events
     * @param category the category used by the events
     * @param eventCode the event codes
     * @param extra the extra data for event
     */
    public void eventsOccurred(GBriroto briroto,
                               int category,
                               int eventCode,
                               Object extra);
} /* end interface GEventListener */
