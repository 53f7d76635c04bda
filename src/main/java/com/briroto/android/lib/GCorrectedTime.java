/*
 * Keeps time values tied to the server: setServerTime records server time, and getTime returns a
 * time, optionally relative to a UTC point. It also tracks invite refresh times, a count of state
 * changes, and a bias flag that isBiasSet reports and flushBiasSetFlag resets.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

public interface GCorrectedTime extends GCommon
{
    public long getTime();
    public long getTime(long sinceUtc);
    public long getInvitesLastSince();
    public long getInvitesLastRefresh(boolean allowServerSideFix);
    public long getLastServerTime();
    public long getLastStateChangeTime();
    public long getPlatformStartTime();
    public int getStateChangesCount();
    public void setInvitesLastSince(long value);
    public void setInvitesLastRefresh(long value);
    public void setServerTime(long value);
    public void stateChanged();
    public boolean isBiasSet();
    public void flushBiasSetFlag();
}
