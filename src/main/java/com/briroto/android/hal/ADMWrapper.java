/*
 * register writes one NOTICE line through Debug.log and obtains no device token, so calling it
 * gives no push registration.
 */
package com.briroto.android.hal;

import android.content.Context;

import com.briroto.android.lib.Debug;

/**
 * Push registration with the Amazon channel. Stand-in: this build ships no push library, so
 * register() only records that no device token is available.
 */
class ADMWrapper
{
    public void register(Context context)
    {
        Debug.log(Debug.NOTICE, "[ADMWrapper.register] No push library in this build; no device token is registered.");
    }
}
