/*
 * Supplies a cached snapshot of calendar events to one GCalendarListener, loading it off the
 * caller's thread. start stores the listener and handler, then calls refresh. refresh submits a
 * CalendarLoadTask to the shared pool unless one is in flight. complete, run through the handler,
 * caches the events, clears the in-flight task and notifies the listener. Without READ_CALENDAR,
 * refresh completes at once with an empty list. stop cancels the Future with interruption and
 * drops the listener and handler, so a late completion updates the cache but notifies nobody.
 */
package com.briroto.android.hal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Instances;

import com.briroto.android.core.GHandler;
import com.briroto.android.lib.Debug;
import com.briroto.android.lib.GCalendarEvent;

import java.util.TimeZone;
import java.util.concurrent.Future;

class CalendarProvider implements GCalendarProvider
{
    // Column indices into the projection arrays below
    private static final int COL_EVENT_ID      = 0;
    private static final int COL_TITLE         = 1;
    private static final int COL_BEGIN         = 2;
    private static final int COL_TIMEZONE      = 3;
    private static final int COL_LOCATION      = 4;
    private static final int COL_ALL_DAY       = 5;
    private static final int COL_ORGANIZER     = 6;
    private static final int COL_ATTENDEE_NAME = 0;
    private static final int COL_ATTENDEE_EMAIL = 1;

    /**
     * CalendarLoadTask reads cursor columns by literal indices 0 to 6 in this order, so reordering
     * this array requires changing those reads.
     */
    @SuppressLint("InlinedApi")
    static final String[] EVENT_PROJECTION = new String[] {
        Instances.EVENT_ID,
        Instances.TITLE,
        Instances.BEGIN,
        Instances.EVENT_TIMEZONE,
        Instances.EVENT_LOCATION,
        Instances.ALL_DAY,
        Instances.ORGANIZER };

    /**
     * Name at index 0 and email at index 1, matching the attendee reads in CalendarLoadTask.
     */
    @SuppressLint("InlinedApi")
    static final String[] ATTENDEE_PROJECTION = new String[] {
        Attendees.ATTENDEE_NAME,
        Attendees.ATTENDEE_EMAIL
    };

    protected Context m_context;
    protected GHandler _handler;
    protected GCalendarListener m_listener;
    /**
     * Set when a load is submitted and cleared by complete or stop; refresh starts a new load only
     * while it is null.
     */
    private CalendarLoadTask m_task;
    private Future submit;

    private GVector<GCalendarEvent> m_events = null;

    public CalendarProvider(Context androidContext)
    {
        // Store Android context for later
        m_context = androidContext;
    }

    @Override
    public void start(GCalendarListener listener, GHandler handler)
    {
        m_listener = listener;
        _handler = handler;
        refresh();
    }

    @Override
    public void stop()
    {
        // Attempt to cancel current task if one is running
        if (m_task != null)
        {
            try { submit.cancel(true); } catch (Throwable ex) {}
            m_task = null;
            submit = null;
        }

        // Clear references
        m_listener = null;
        _handler = null;
    }

    @Override
    public void refresh()
    {
        // If one isn't already running...
        if (m_task == null)
        {
            if (!ContextHolderImpl.hasPermission(m_context, "android.permission.READ_CALENDAR"))
            {
                // Completing at once with an empty list rather than null tells the listener right
                // away, and getEvents then reports no events.
                complete(new GVector<GCalendarEvent>());
                return;
            }

            // Kick off a task to refresh our snapshot
            m_task = new CalendarLoadTask(this, m_listener, m_context);
            // The Future is kept only so stop can cancel the task with interruption.
            submit = BrirotoThreadPool.instance().submit(m_task);
        }
    }

    public void complete(GVector<GCalendarEvent> events)
    {
        // Cache it and clear task
        m_events = events;
        // Clearing the task lets the next refresh start a new load.
        m_task = null;

        // Send it off
        if (m_listener != null)
        {
            m_listener.calendarChanged(this);
        }
    }

    @Override
    public GVector<GCalendarEvent> getEvents()
    {
        // Null before the first completion and after a failed load; otherwise the last loaded
        // snapshot.
        return m_events;
    }

    // === Helpers ===

    static long adjustForTimeZone(long epoc, String eventTimeZone)
    {
        // Shifts the instant by the event zone's offset minus the device zone's offset at that
        // instant; for example, an event zone at +2h and a device zone at -5h add 7h. Any
        // exception returns the input unchanged.
        long updatedTime = epoc;

        try
        {
            TimeZone tzThen = TimeZone.getTimeZone(eventTimeZone);

            if (tzThen != null)
            {
                TimeZone tzNow = TimeZone.getDefault();

                if (tzNow != null)
                {
                    updatedTime = epoc + tzThen.getOffset(epoc) - tzNow.getOffset(epoc);
                }
            }
        }
        catch (Throwable ex)
        {
            Debug.ex(ex, false);
        }

        return updatedTime;
    }
}
