/*
 * Base ticket posted to the handler for delayed retries; here getJob returns null and run does
 * nothing, and DelayedRetryTask overrides both.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

class RetryTicket implements GCommon, Runnable
{
    public GJob getJob()
    {
        return null;
    }

    //run
    public void run()
    {
    }
}
