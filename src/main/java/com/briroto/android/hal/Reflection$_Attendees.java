/*
 * Queries the attendees of one calendar event, preferring a static query method on
 * CalendarContract.Attendees found by reflection. loadAttendeesUri finds that method and the
 * attendees content URI once. If the URI field cannot be read, it builds the URI by appending
 * attendees to the calendar URI from Reflection$_CalendarContract. query falls back to a plain
 * ContentResolver query filtered on event_id when the method is missing or its call throws.
 */
package com.briroto.android.hal;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.briroto.android.lib.Debug;

import java.lang.reflect.Method;

/**
 * Implements the Android Attendees hooks.
 */
public class Reflection$_Attendees
{
    private static boolean loaded = false;
    private static Class<?> attendeesClass = null;
    private static Method queryMethod = null;
    private static Uri contentUri = null;

    /**
     * The resolver is used only to get the calendar URI for the fallback, and only on the first
     * call, because loaded is set straight away.
     */
    private static void loadAttendeesUri(ContentResolver s_contentResolver)
    {
        if (!loaded)
        {
            loaded = true;

            // Find class definition.
            try
            {
                attendeesClass = Class.forName("android.provider.CalendarContract$Attendees");
            }
            catch (Throwable e)
            {
            }

            // Try to load fields from class.
            if (null != attendeesClass)
            {
                try
                {
                    Method m = attendeesClass.getMethod("query", ContentResolver.class, long.class, String[].class);
                    queryMethod = m;
                }
                catch (Throwable e)
                {
                }

                try
                {
                    contentUri = (Uri) attendeesClass.getField("CONTENT_URI").get(null);
                }
                catch (Throwable e)
                {
                }
            }

            if (null == contentUri)
            {
                Uri calendarUri = Reflection$_CalendarContract.CONTENT_URI(s_contentResolver);
                if (null != calendarUri)
                {
                    contentUri = Uri.withAppendedPath(calendarUri, "attendees");
                }
            }
        }
    }

    public static Cursor query(ContentResolver s_contentResolver, long eventID, String[] projection)
    {
        loadAttendeesUri(s_contentResolver);

        if (null != queryMethod)
        {
            try
            {
                // The method is static, so the receiver is null; eventID is boxed to a Long for
                // invoke.
                return (Cursor) queryMethod.invoke(null, s_contentResolver, eventID, projection);
            }
            catch (Throwable e)
            {
                Debug.ex(e, false);
            }
        }

        // The id is written into the selection text, e.g. eventID 42 gives event_id=42. contentUri
        // is still null here if the field and the calendar URI both failed to resolve.
        String where = "event_id=" + eventID;
        return s_contentResolver.query(contentUri, projection, where, null, null);
    }
}
