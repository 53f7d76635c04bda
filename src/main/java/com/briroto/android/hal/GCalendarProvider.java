/*
 * Calendar source that is started with a listener and a GHandler, refreshed on demand, queried for
 * its events as a GVector, and ended by stop.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GHandler;
import com.briroto.android.lib.GCalendarEvent;

/**
 * Loads calendar events from the device.
 */
public interface GCalendarProvider extends GCommon
{
    public void start(GCalendarListener listener, GHandler handler);
    public void stop();
    public void refresh();
    public GVector<GCalendarEvent> getEvents();
}
