/*
 * Caps each wait from the parent's exponential sequence at maximumTimeout.
 */
package com.briroto.android.lib;

/**
 * Exponential back-off whose waits are capped at a maximum.
 */
class BackoffPolicy extends ExponentialBackOffPolicy
{
    private int maximumTimeout = MAX_INTERVAL;

    public void setMaximumTimeout(int maximumTimeout)
    {
        this.maximumTimeout = maximumTimeout;
    }

    @Override
    public int getNextBackOffMillis()
    {
        // For example, with the parent at 64000 and a cap of 30000, the wait is 30000.
        return Math.min(super.getNextBackOffMillis(), maximumTimeout);
    }
}
