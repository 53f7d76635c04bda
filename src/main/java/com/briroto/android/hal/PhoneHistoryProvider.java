/*
 * Builds invites from recent call-log rows. getCallLog checks the call-log permission, then
 * queries calls no older than the current time minus _lookback, newest first, and keeps the first
 * row for each number. setLookback only affects later calls, and nothing is cached between calls.
 */
package com.briroto.android.hal;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import com.briroto.android.api.GInvite;
import com.briroto.android.core.GArray;
import com.briroto.android.lib.LibFactory;

/**
 * Reads the numbers of recent calls from the call log as SMS invites (type 3), newest first and
 * each number once.
 */
class PhoneHistoryProvider implements GPhoneHistoryProvider
{
    public PhoneHistoryProvider(Context context)
    {
        _context = context;
    }

    @Override
    public void setLookback(long lookback)
    {
        _lookback = lookback;
    }

    /**
     * Calls within the lookback time; empty without the call log permission.
     */
    @Override
    public GArray<GInvite> getCallLog()
    {
        GVector<GInvite> invites = new GVector<GInvite>();
        // Without the permission the query is never made, so callers get an empty list rather than
        // a failed query.
        if (!PermissionHelper.hasPermission(_context, android.Manifest.permission.READ_CALL_LOG))
        {
            return invites;
        }
        long since = Concurrent.getTime() - _lookback;
        Cursor cursor = _context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[] { CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME },
                CallLog.Calls.DATE + " >= ?", new String[] { Long.toString(since) },
                CallLog.Calls.DATE + " DESC");
        // The resolver may return null, and then the list stays empty.
        if (cursor != null)
        {
            try
            {
                // Rows come newest first, so the row kept for a number carries its most recent
                // cached name.
                GHashtable<String, String> seen = new GHashtable<String, String>();
                while (cursor.moveToNext())
                {
                    String number = cursor.getString(0);
                    if (!Helpers.isEmpty(number) && !seen.containsKey(number))
                    {
                        seen.put(number, number);
                        invites.addElement(LibFactory.createInvite(3, number, cursor.getString(1)));
                    }
                }
            }
            finally
            {
                // Closing in finally releases the cursor even when reading a row throws.
                cursor.close();
            }
        }
        return invites;
    }

    private final Context _context;
    /**
     * The default of 86,400,000 ms is one day, so by default only the last 24 hours of calls
     * count.
     */
    private long _lookback = 24 * 60 * 60 * 1000L;
}
