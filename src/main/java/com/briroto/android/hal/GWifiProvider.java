/*
 * Declares start and stop for watching, optional polling at an interval, and a direct read of the
 * current network.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * Watches the Wi-Fi connection.
 */
public interface GWifiProvider extends GCommon
{
    public void start(GWifiListener listener);
    public void stop();
    public void enablePulling(boolean enabled, int interval);
    public GWifiInfo getConnectionInfo();
}
