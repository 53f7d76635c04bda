/*
 * Declares connect and disconnect callbacks, each carrying the GWifiInfo of the network concerned.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * Told when the device connects to or disconnects from a Wi-Fi network.
 */
public interface GWifiListener extends GCommon
{
    public void connected(GWifiInfo info);
    public void disconnected(GWifiInfo info);
}
