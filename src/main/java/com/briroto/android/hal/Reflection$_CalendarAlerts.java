/*
 * Supplies the content URI for calendar alerts. It takes the URI from
 * CalendarContract.CalendarAlerts.CONTENT_URI when that field can be read. Otherwise it builds the
 * URI by appending calendar_alerts to the calendar URI.
 */
package com.briroto.android.hal;

import android.content.ContentResolver;
import android.net.Uri;

/**
 * Implements the Android CalendarAlerts hooks.
 */
public class Reflection$_CalendarAlerts
{
    private static boolean loaded = false;
    private static Class<?> calendarAlertsClass = null;
    private static Uri contentUri = null;

    private static void loadCalendarAlertsUri(ContentResolver s_contentResolver)
    {
        if (!loaded)
        {
            loaded = true;

            // Find class definition.
            try
            {
                calendarAlertsClass = Class.forName("android.provider.CalendarContract$CalendarAlerts");
            }
            catch (Throwable e)
            {
            }

            // Try to load fields from class.
            if (null != calendarAlertsClass)
            {
                try
                {
                    contentUri = (Uri) calendarAlertsClass.getField("CONTENT_URI").get(null);
                }
                catch (Throwable e)
                {
                }
            }
        }

        // This fallback is outside the loaded check, so it is tried again on every call while
        // contentUri is null, whereas the class and field lookups run only once.
        if (null == contentUri)
        {
            Uri calendarUri = Reflection$_CalendarContract.CONTENT_URI(s_contentResolver);
            if (null != calendarUri)
            {
                contentUri = Uri.withAppendedPath(calendarUri, "calendar_alerts");
            }
        }
    }

    /**
     * Returns null when neither the field nor the calendar URI fallback produced a URI.
     */
    public static Uri CONTENT_URI(ContentResolver s_contentResolver)
    {
        loadCalendarAlertsUri(s_contentResolver);
        return contentUri;
    }
}
