/*
 * Finds the calendar provider's base content URI and the name of its account column. It first
 * reads CalendarContract fields by reflection, then probes candidate provider URIs with a query on
 * their calendars table. A one-time load, started by either public method, caches both values in
 * static fields. Other classes use CONTENT_URI to build their own URIs. GetAccountNames queries
 * that column and returns the distinct non-empty names, compared without regard to case.
 */
package com.briroto.android.hal;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.briroto.android.lib.Debug;

import java.util.ArrayList;

/**
 * Implements the Android CalendarContract hooks.
 */
public class Reflection$_CalendarContract
{
    /**
     * Set before any work, so both the reflection and the provider probe run at most once, even
     * when they find nothing.
     */
    private static boolean loaded = false;
    private static Class<?> calendarContractClass = null;
    private static Uri contentUri = null;
    /**
     * Holds a column name, not an account; GetAccountNames uses it as its projection.
     */
    private static String accountName = null;

    private static void loadContentUriAndAccountName(ContentResolver s_contentResolver)
    {
        if (!loaded)
        {
            loaded = true;

            // Find class definition.
            try
            {
                calendarContractClass = Class.forName("android.provider.CalendarContract");
            }
            catch (Throwable e)
            {
            }

            // Try to load fields from class.
            if (null != calendarContractClass)
            {
                try
                {
                    contentUri = (Uri) calendarContractClass.getField("CONTENT_URI").get(null);
                }
                catch (Throwable e)
                {
                }

                try
                {
                    // Reading this static String constant gives the column name itself.
                    accountName = (String) calendarContractClass.getField("ACCOUNT_NAME").get(null);
                }
                catch (Throwable e)
                {
                }
            }

            // Check if found.
            if (null == contentUri || Helpers.isEmpty(accountName))
            {
                // Build.VERSION.SDK is the API level as a string; FROYO is level 8, so on level 8
                // or later the com.android.calendar authority is probed before the older one.
                boolean recentWillLookFirst = (Helpers.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.FROYO);
                Uri legacyCalendarUri = Uri.parse("content://calendar");
                Uri calendarProviderUri = Uri.parse("content://com.android.calendar");
                // There are always two entries. With no URI yet, both authorities are listed in
                // the order chosen above. With a URI already found, the entries are that URI and a
                // null that the loop skips, so the probe only reads its columns. E.g. SDK 10 with
                // no field gives com.android.calendar, then calendar.
                Uri uris[] = new Uri[] { (null == contentUri) ? (recentWillLookFirst ? calendarProviderUri : legacyCalendarUri) : contentUri, (null == contentUri) ? (recentWillLookFirst ? legacyCalendarUri : calendarProviderUri) : null };
                for (Uri uri : uris)
                {
                    // Skip 'null' entries, that's okay.
                    if (null != uri)
                    {
                        try
                        {
                            // Try a query against the candidate calendars uri.
                            Cursor cursor = s_contentResolver.query(Uri.withAppendedPath(uri, "calendars"), null, null, null, null);
                            // A null cursor moves on to the next candidate; a thrown query is
                            // logged in the catch below and also moves on.
                            if (null != cursor)
                            {
                                // Found it.
                                if (null == contentUri)
                                {
                                    contentUri = uri;
                                }

                                // Scan for account name field.
                                if (Helpers.isEmpty(accountName))
                                {
                                    // Scans the columns in order: account_name is taken at once
                                    // and ends the scan, while _sync_account is kept only until a
                                    // later account_name column replaces it.
                                    int len = cursor.getColumnCount();
                                    for (int ii = 0; ii < len; ++ii)
                                    {
                                        String name = cursor.getColumnName(ii);
                                        if (name.equalsIgnoreCase("account_name"))
                                        {
                                            // Found the account name column.
                                            accountName = name;
                                            break;
                                        }
                                        else if (name.equalsIgnoreCase("_sync_account"))
                                        {
                                            // Sync account column; keep scanning for an account name column.
                                            accountName = name;
                                        }
                                    }
                                }

                                // Close it.
                                cursor.close();
                                // The first URI that returns a cursor ends the probe; later
                                // candidates are never tried.
                                break;
                            }
                        }
                        catch (Throwable e)
                        {
                            Debug.ex(e, false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null when no field was readable and no candidate URI answered the probe.
     */
    public static Uri CONTENT_URI(ContentResolver s_contentResolver)
    {
        loadContentUriAndAccountName(s_contentResolver);
        return contentUri;
    }

    /**
     * Returns an empty list, never null, when the URI or column name is unknown or the query gives
     * no cursor.
     */
    public static ArrayList<String> GetAccountNames(ContentResolver s_contentResolver)
    {
        ArrayList<String> names = new ArrayList<String>();

        // Make sure our stored content uri / account name are available.
        loadContentUriAndAccountName(s_contentResolver);

        // Get all accounts associated with calendar usage.
        if (null != contentUri && !Helpers.isEmpty(accountName))
        {
            // Only the account column is projected, so getString(0) below reads it.
            Cursor cursor = s_contentResolver.query(Uri.withAppendedPath(contentUri, "calendars"), new String[] { accountName }, null, null, null);
            if (null != cursor)
            {
                for (boolean ok = cursor.moveToFirst(); ok; ok = cursor.moveToNext())
                {
                    String name = cursor.getString(0);
                    if (!Helpers.isEmpty(name))
                    {
                        // Checks each name against those already collected, ignoring case, and
                        // keeps the first spelling seen, e.g. rows Work, work, Home give [Work,
                        // Home].
                        boolean found = false;
                        for (String value : names)
                        {
                            if (value.equalsIgnoreCase(name))
                            {
                                found = true;
                                break;
                            }
                        }
                        if (!found)
                        {
                            names.add(name);
                        }
                    }
                }
                cursor.close();
            }
        }
        return names;
    }
}
