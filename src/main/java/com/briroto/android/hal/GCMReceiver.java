/*
 * register() only writes a notice to the debug log and requests no token. The two static back-off
 * fields are package-visible and start at zero attempts and 1000 ms.
 */
package com.briroto.android.hal;

import com.briroto.android.lib.Debug;

/**
 * Push registration with the Google channel. Stand-in: this build ships no push library, so
 * register() only records that no device token is available. The back-off fields are what
 * RegisterRetryTask advances between attempts.
 */
class GCMReceiver
{
    static int s_backoffAttempts = 0;
    static int s_backoffMs = 1000;

    public static void register()
    {
        Debug.log(Debug.NOTICE, "[GCMReceiver.register] No push library in this build; no device token is registered.");
    }
}
