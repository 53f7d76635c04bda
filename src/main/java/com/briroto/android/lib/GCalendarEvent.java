/*
 * Read-only calendar event holding a title, location, start time, all-day flag, an organizer and
 * attendees as invites. toTicket converts it into a ticket.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

public interface GCalendarEvent extends GCommon
{
    public String getTitle();
    public String getLocation();

    public long getStartTime();

    public boolean isAllDay();

    public GInvite getOrganizer();

    public GArray<GInvite> getAttendees();

    public GTicket toTicket();
}
