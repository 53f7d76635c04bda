/*
 * Counts one more attempt on GCMReceiver's shared counters, doubles the backoff value (2000
 * becomes 4000), then calls register again.
 */
package com.briroto.android.hal;

class RegisterRetryTask implements Runnable
{
    RegisterRetryTask(GCMReceiver that)
    {
        _that = that;
    }

    @Override
    public void run()
    {
        ++GCMReceiver.s_backoffAttempts;

        GCMReceiver.s_backoffMs = 2 * GCMReceiver.s_backoffMs;

        GCMReceiver.register();
    }

    final GCMReceiver _that;
}
