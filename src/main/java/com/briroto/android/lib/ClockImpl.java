package com.briroto.android.lib;

import com.briroto.android.hal.Concurrent;

/*package*/ class ClockImpl implements GCorrectedTime
{
    public ClockImpl()
    {
        // Set bias
        biasSet = false;
        bias = 0;

        // Reset invites last change property
        lastServerTime = 0;
        // -1 means no "since" value has been set yet.
        invitesLastSince = -1;
        invitesLastRefresh = 0;

        // Set default state properties
        long now = Concurrent.getTime();
        platformStartTime = now;
        lastStateChangeTime = now;
        stateChangesCount = 0;
    }

    public void setServerTime(long serverTime)
    {
        lastServerTime = serverTime;

        // Compute the new bias
        long newBias = serverTime - Concurrent.getTime();

        // Remember this bias if it is greater than the current one, or we are way off
        if (!biasSet || (newBias > bias) || ((bias - newBias) >= 15000L))
        {
            biasSet = true;
            bias = newBias;
        }
    }

    public long getLastServerTime()
    {
        return lastServerTime;
    }

    /**
     * Until a server time arrives the bias is 0, so this is plain local time.
     */
    public long getTime()
    {
        // Return the corrected time
        return Concurrent.getTime() + bias;
    }

    public long getTime(long localTime)
    {
        // Return the corrected time
        return localTime + bias;
    }

    public boolean isBiasSet()
    {
        return biasSet;
    }

    public void flushBiasSetFlag()
    {
        // After this, the next server time sets the bias whatever its value.
        biasSet = false;
    }

    public void setInvitesLastRefresh(long lastTime)
    {
        invitesLastRefresh = lastTime;
    }

    public long getInvitesLastRefresh(boolean updateSince)
    {
        // With updateSince, the refresh time is copied into "since" before it is returned.
        if (updateSince)
        {
            // Update "since" value as well
            invitesLastSince = invitesLastRefresh;
        }
        return invitesLastRefresh;
    }

    public void setInvitesLastSince(long lastSince)
    {
        invitesLastSince = lastSince;
    }

    public long getInvitesLastSince()
    {
        return invitesLastSince;
    }

    public void stateChanged()
    {
        // Diagnostics only. They count and time the calls to stateChanged().
        lastStateChangeTime = Concurrent.getTime();
        ++stateChangesCount;
    }

    public long getPlatformStartTime()
    {
        return platformStartTime;
    }

    public long getLastStateChangeTime()
    {
        return lastStateChangeTime;
    }

    public int getStateChangesCount()
    {
        return stateChangesCount;
    }

    // Last server time reported
    private long lastServerTime;

    // Difference between server time and local time
    private long bias;
    // Whether the bias has been set
    private boolean biasSet;

    // Timestamp of the last invites sync; starts at -1
    private long invitesLastSince;

    // Timestamp of the last invites refresh; copied to invitesLastSince on request
    private long invitesLastRefresh;

    // Some diagnostics
    private long platformStartTime;
    private long lastStateChangeTime;
    private int stateChangesCount;
}
