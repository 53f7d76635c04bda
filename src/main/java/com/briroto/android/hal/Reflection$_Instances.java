/*
 * Runs a calendar instances query for a time window on any Android version by reflecting on
 * CalendarContract.Instances at first use. prepare() caches the class's static query method and
 * its CONTENT_URI constant, and falls back to a Uri built from Reflection$_CalendarContract when
 * the constant can't be read. query() prefers the reflected method; when that method is missing or
 * throws, it queries the cached Uri directly, so prepare() must run before either field is read.
 */
package com.briroto.android.hal;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.briroto.android.lib.Debug;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

// Reflection implementation for later Android API versions
// Enables single application to deploy to different versions of Android API
// by using reflection to determine when features are available.
public class Reflection$_Instances
{
    // android.provider.CalendarContract.Instances
    private static boolean  loaded          = false;
    private static Class<?> calendarClass   = null;
    private static Method   queryMethod     = null;
    private static Uri      contentUri      = null;

    private static void prepare(ContentResolver cr)
    {
        // one-time load + initialize
        if (!loaded)
        {
            // Set before any lookup, so a failed lookup is never retried and later calls just find
            // the fields left null.
            loaded = true;

            try
            {
                calendarClass = Class.forName("android.provider.CalendarContract$Instances");
            }
            catch (Throwable e)
            {
                calendarClass = null;
            }

            if (calendarClass != null)
            {
                try
                {
                    queryMethod = calendarClass.getMethod("query", ContentResolver.class, String[].class, long.class, long.class);
                }
                catch (Throwable e)
                {
                    queryMethod = null;
                }

                // cache the Uri reference
                try
                {
                    Field f = calendarClass.getField("CONTENT_URI");
                    contentUri = (Uri)f.get(null);
                }
                catch (Throwable e)
                {
                    contentUri = null;
                }
            }

            // last resort
            if ((contentUri == null) && (Reflection$_CalendarContract.CONTENT_URI(cr) != null))
            {
                // Only reached when the CONTENT_URI field couldn't be read, so this hand-built Uri
                // never replaces one taken from the framework.
                contentUri = Uri.withAppendedPath(Reflection$_CalendarContract.CONTENT_URI(cr), "instances/when");
            }
        }
    }

    public static Cursor query(ContentResolver cr, String[] projection, long begin, long end)
    {
        Cursor cursor = null;

        prepare(cr);

        if (queryMethod != null)
        {
            try
            {
                return (Cursor)queryMethod.invoke(null, cr, projection, begin, end);
            }
            catch (Throwable e)
            {
                Debug.ex(e, false);
            }
        }

        if (contentUri != null)
        {
            // fallback is to actually query using constant
            Uri.Builder builder = contentUri.buildUpon();
            // The window goes into the path rather than into selection arguments: begin 1000 and
            // end 2000 append "1000/2000" to the base Uri.
            builder.appendEncodedPath(Long.toString(begin) + "/" + Long.toString(end));
            cursor = cr.query(builder.build(), projection, null, null, null);
        }

        // Null when neither the method nor a Uri was found.
        return cursor;
    }
}
