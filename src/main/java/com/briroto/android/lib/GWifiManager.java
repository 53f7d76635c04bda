package com.briroto.android.lib;

import com.briroto.android.hal.GWifiListener;
import com.briroto.android.hal.GWifiProvider;

/**
 * This is itself a Wi-Fi listener, so it receives provider events without a separate adapter
 * object.
 */
public interface GWifiManager extends GWifiListener
{
    /**
     * Starts this Object.
     *
     * @param    briroto    Associated Briroto instance.
     */
    void start(GBrirotoPrivate briroto);

    /**
     * Stops this Object.
     */
    void stop();

    /**
     * Sets the current active state.
     *
     * @param    active    True to set active, false otherwise.
     */
    void setActive(boolean active);

    /**
     * Adds a callback.
     *
     * @param    callback    Callback object to add.
     */
    void add(WifiCallback callback);

    GWifiProvider getWifiProvider();
}
