/*
 * Declares the network's name and access point id, plus a comparison against another GCommon.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * The Wi-Fi network the device is connected to.
 */
public interface GWifiInfo extends GCommon
{
    public String getSSID();
    public String getBSSID();
    public boolean isEqual(GCommon other);
}
