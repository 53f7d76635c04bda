/*
 * Source of calendar events that is also a GEventSink: start takes a GBriroto, setActive toggles
 * it, refresh runs on demand, and getEvents returns the current list.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GArray;

public interface GCalendarManager extends GEventSink
{
    public void start(GBriroto briroto);
    public void stop();
    public void setActive(boolean active);
    public void refresh();
    public GArray<GCalendarEvent> getEvents();
}
