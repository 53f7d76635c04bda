/*
 * Holds one calendar event's title, all-day flag, start time, location, organizer and attendee
 * list as values set once in the constructor, and can turn the event into a ticket that carries
 * its invites.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.GArray;

class CalendarEventImpl implements GCalendarEvent
{
    public CalendarEventImpl(String title, boolean allDay, long startTime, String location, GInvite organizer, GArray<GInvite> attendees)
    {
        _title = title;
        _allDay = allDay;
        _startTime = startTime;
        _location = location;
        _organizer = organizer;
        _attendees = attendees;
    }

    public String getTitle()
    {
        return _title;
    }

    public boolean isAllDay()
    {
        return _allDay;
    }

    public long getStartTime()
    {
        return _startTime;
    }

    public String getLocation()
    {
        return _location;
    }

    public GInvite getOrganizer()
    {
        return _organizer;
    }

    public GArray<GInvite> getAttendees()
    {
        return _attendees;
    }

    public GTicket toTicket()
    {
        // Only the title and the invites reach the ticket; the all-day flag, start time and
        // location are left out of it.
        GTicket ticket = BrirotoFactory.createTicket(0, _title, null);
        ticket.addInvite(_organizer);
        // The organizer is added before the attendees, which keep their array order; a null
        // attendee array throws here.
        int count = _attendees.length();
        for (int i = 0; i < count; ++i)
        {
            ticket.addInvite(_attendees.at(i));
        }
        return ticket;
    }

    private String _title;
    private boolean _allDay;
    private long _startTime;
    private String _location;
    private GInvite _organizer;
    private GArray<GInvite> _attendees;
}
