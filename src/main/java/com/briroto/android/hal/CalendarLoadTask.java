/*
 * Background job that snapshots calendar event instances, with organizer and attendees, into
 * GCalendarEvent objects for CalendarProvider. run calls loadEvents on a pool thread and then
 * always posts a CalendarCompletionTask to the provider's handler. That task carries the list on
 * success, or null after an exception or a failed instance query. The time window is the
 * listener's lookback and duration around the current time. Thread interruption, which the
 * provider triggers by cancelling its Future, is polled before each query and in each loop
 * condition to stop work early.
 */
package com.briroto.android.hal;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.briroto.android.api.GInvite;
import com.briroto.android.core.GHandler;
import com.briroto.android.lib.GCalendarEvent;
import com.briroto.android.lib.LibFactory;

import java.util.ArrayList;
import java.util.Locale;

class CalendarLoadTask implements Runnable
{
    private CalendarProvider m_owner = null;
    private GCalendarListener m_listener = null;
    private Context m_context = null;
    private GHandler _handler = null;

    private GVector<GCalendarEvent> m_events = null;

    public CalendarLoadTask(CalendarProvider owner,
                            GCalendarListener listener,
                            Context context)
    {
        m_owner = owner;
        m_listener = listener;
        m_context = context;
        // Copied from the owner at construction, so the result still reaches this handler even if
        // stop later clears the owner's field.
        _handler = owner._handler;

        // Starts as an empty list; loadEvents replaces it with a sized list or with null.
        m_events = new GVector<GCalendarEvent>();
    }

    @Override
    public void run()
    {
        try
        {
            // Load up all our events
            loadEvents();

            // Return back to owner via completion task
            _handler.post(new CalendarCompletionTask(m_owner, m_events));
        }
        catch (Exception ex)
        {
            // Reset to a clean slate and still notify the owner
            m_events = null;
            // Failure still posts a completion with null events, so the provider clears its
            // in-flight task and a later refresh can start a new load.
            _handler.post(new CalendarCompletionTask(m_owner, m_events));
        }
    }

    private void loadEvents()
    {
        ContentResolver cr = m_context.getContentResolver();

        // Get all calendar account names
        ArrayList<String> googleCalendarAccounts = Reflection$_CalendarContract.GetAccountNames(cr);

        // === Instances ===

        long nowMillis = System.currentTimeMillis();
        // The query window is now minus lookback to now plus duration, in milliseconds; for
        // example, now 10,000,000 with lookback 3,600,000 and duration 86,400,000 queries
        // 6,400,000 to 96,400,000.
        long snapshotLookback = m_listener.getSnapshotLookback();
        long snapshotDuration = m_listener.getSnapshotDuration();
        Cursor instanceCursor = null;
        if (!Thread.interrupted())
        {
            instanceCursor =
                Reflection$_Instances.query(
                    cr,
                    CalendarProvider.EVENT_PROJECTION,
                    nowMillis - snapshotLookback,
                    nowMillis + snapshotDuration);
        }

        // A null cursor, from interruption before the query or a failed query, makes the result
        // null rather than empty.
        if (instanceCursor != null)
        {
            m_events = new GVector<GCalendarEvent>(instanceCursor.getCount());

            for (boolean hasEvent = instanceCursor.moveToFirst();
                 hasEvent && !Thread.interrupted();
                 hasEvent = instanceCursor.moveToNext())
            {
                // Get the Instance details (column indices follow CalendarProvider.EVENT_PROJECTION)
                long eventId = instanceCursor.getLong(0);
                long dateTime = instanceCursor.getLong(2);
                String title = Helpers.safeTrim(instanceCursor.getString(1));
                String eventLoc = Helpers.safeTrim(instanceCursor.getString(4));
                // All-day is true only when the column holds exactly 1.
                boolean allDay = instanceCursor.getInt(5) == 1;
                String organizerEmail = Helpers.safeTrim(instanceCursor.getString(6));

                // Get event time zone
                String timeZone = Helpers.safeTrim(instanceCursor.getString(3));

                // Adjust event start time to this time zone
                dateTime = CalendarProvider.adjustForTimeZone(dateTime, timeZone);

                // Stays null when the organizer address ends with calendar.google.com, so such
                // events carry no organizer.
                GInvite organizerInvite = null;

                // Filter out certain bogus organizer emails
                if (!organizerEmail.toLowerCase().endsWith("calendar.google.com"))
                {
                    // The organizer address serves as both the name and the email of the invite.
                    int inviteType = LibFactory.guessInviteType(organizerEmail);
                    organizerInvite = LibFactory.createInvite(inviteType, organizerEmail, organizerEmail);
                }

                // Stays null when the attendee query is skipped or returns no cursor; otherwise it
                // is a list that filtering may leave empty.
                GVector<GInvite> attendeeInvites = null;

                // === Attendees ===

                // Get all event emails
                Cursor attendeesCursor = null;
                if (!Thread.interrupted())
                {
                    attendeesCursor =
                        Reflection$_Attendees.query(cr, eventId, CalendarProvider.ATTENDEE_PROJECTION);
                }

                if (attendeesCursor != null)
                {
                    attendeeInvites = new GVector<GInvite>(attendeesCursor.getCount());
                    for (boolean hasAtt = attendeesCursor.moveToFirst();
                         hasAtt && !Thread.interrupted();
                         hasAtt = attendeesCursor.moveToNext())
                    {
                        String name = Helpers.safeTrim(attendeesCursor.getString(0));
                        String email = Helpers.safeTrim(attendeesCursor.getString(1));
                        // Only guessed invite types 2 and 3 can be kept; all other types are
                        // dropped before the address checks.
                        int inviteType = LibFactory.guessInviteType(email);
                        // The configured locale is used only to lowercase the address for the
                        // domain check below.
                        Locale locale = m_context.getResources().getConfiguration().locale;

                        // Filter out certain types of attendees
                        if (2 == inviteType || 3 == inviteType)
                        {
                            // Filter out certain bogus attendee emails
                            if (!email.toLowerCase(locale).endsWith("calendar.google.com"))
                            {
                                // Skip ourselves
                                boolean itsUs = false;
                                // The address is compared case-insensitively with every account
                                // name from GetAccountNames; a match marks the attendee as the
                                // device's own account, and it is left out.
                                for (String loginEmail : googleCalendarAccounts)
                                {
                                    if (email.equalsIgnoreCase(loginEmail))
                                    {
                                        itsUs = true;
                                    }
                                }

                                if (!itsUs)
                                {
                                    // Otherwise include it
                                    GInvite attendeeInvite = LibFactory.createInvite(inviteType, name, email);
                                    attendeeInvites.add(attendeeInvite);
                                }
                            }
                        }
                    }

                    // Close it off
                    attendeesCursor.close();
                }

                // Create the event object
                GCalendarEvent calEvent = LibFactory.createCalendarEvent(title, allDay, dateTime, eventLoc, organizerInvite, attendeeInvites);

                // And stash it away
                m_events.add(calEvent);
            }

            // Close it off
            instanceCursor.close();
        }
        else
        {
            // Reset to a clean slate
            m_events = null;
        }
    }
}
