/*
 * Paces retries: reset restarts the sequence, getNextBackOffMillis gives the next delay, and
 * setMultiplier takes a double factor; it also exposes platform, connect and read timeouts.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

public interface GBackOffPolicy extends GCommon
{
    public void reset();
    public int getNextBackOffMillis();
    public long getPlatformTimeout();
    public int getOsConnectTimeout();
    public int getOsReadTimeout();
    public void setMultiplier(double multiplier);
}
