/*
 * Posted by CalendarLoadTask to the provider's handler, so CalendarProvider.complete runs on that
 * handler's thread with the loaded events, which are null after a failed load.
 */
package com.briroto.android.hal;

import com.briroto.android.lib.GCalendarEvent;

/**
 * Background |CalendarLoadTask|'s worker task goes to fetch all calendar objects asynchronously and then calls back
 * through the provider's handler using this completion task.
 */
class CalendarCompletionTask implements Runnable
{
    private CalendarProvider m_owner = null;
    private GVector<GCalendarEvent> m_events = null;

    public CalendarCompletionTask(CalendarProvider owner,
                                  GVector<GCalendarEvent> events)
    {
        m_owner = owner;
        m_events = events;
    }

    @Override
    public void run()
    {
        m_owner.complete(m_events);
    }
};
