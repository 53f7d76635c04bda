package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

/* package */ interface WifiSsidProvider extends GCommon
{
    /**
     * Returns the SSID of the WIFI network the device is connected to.
     *
     * @return SSID of the WIFI network.
     */
    public String getSSID();

    /**
     * Attaches the SSID provider to the Briroto instance.
     * @param briroto
     */
    void attach(GBrirotoPrivate briroto);

    /**
     * Deactivates the SSID provider.
     */
    void deactivate();
}
