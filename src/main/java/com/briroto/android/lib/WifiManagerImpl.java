package com.briroto.android.lib;

import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GWifiInfo;
import com.briroto.android.hal.GWifiProvider;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * Activates the WifiCallback registered for the SSID of the current network and deactivates all
 * others.
 */
class WifiManagerImpl implements GWifiManager
{
    public WifiManagerImpl()
    {
        // Init members
        _wifiCallbacks = new GHashtable<String, WifiCallback>();
    }

    @Override
    public void add(WifiCallback cb)
    {
        // Keyed by SSID, so adding a callback for an SSID that already exists replaces the earlier
        // one.
        _wifiCallbacks.put(cb.getSSID(), cb);
    }

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        // Store reference to Briroto
        _briroto = briroto;

        // Start the provider
        _wifiProvider = HalFactory.createWifiProvider(_briroto.getContextHolder().getContext(), _briroto.getHandler());
        // The provider reports connected() and disconnected() back to this manager.
        _wifiProvider.start(Helpers.wrapThis(this));
    }

    @Override
    public void stop()
    {
        // Deactivate
        deactivateAll();

        // Stop the provider
        _wifiProvider.stop();

        // Release the provider
        _wifiProvider = null;

        // Release Briroto
        _briroto = null;
    }

    @Override
    public void setActive(boolean active)
    {
        // Activating replays the current WiFi state. Passing false does nothing.
        if (active) {
            // Active, get current WiFi info
            GWifiInfo info = _wifiProvider.getConnectionInfo();
            if (null != info) {
                // Simulate connection event
                connected(info);
            } else {
                // Simulate disconnect event
                disconnected(info);
            }
        }
    }

    @Override
    public GWifiProvider getWifiProvider()
    {
        return _wifiProvider;
    }

    @Override
    public void connected(GWifiInfo info)
    {
        // Events are ignored after stop(), once the Briroto reference is null.
        if (null != _briroto && null != info) {
            // Validate info
            String ssid = info.getSSID();
            // A repeat of the same connection info is skipped, so callbacks are not reset for a
            // network already handled.
            if (!Helpers.isEmpty(ssid) && !info.isEqual(_connectionInfo)) {
                Debug.log(3, "[WifiManager.connected] Connected to: " + ssid);
                // Save info
                _connectionInfo = info;
                // Deactivate all callbacks
                deactivateAll();
                // Create key
                String key = ssid.replace("\"", "");
                // Grab callback
                WifiCallback cb = _wifiCallbacks.get(key);
                if (null != cb) {
                    // Trigger callback
                    cb.attach(_briroto);
                }
            }
        }
    }

    @Override
    public void disconnected(GWifiInfo info)
    {
        if (null != _briroto) {
            // Deactivate
            deactivateAll();
            // Clear out state
            _connectionInfo = null;
            // Debug
            Debug.log(3, "[WifiManager.disconnected]");
        }
    }

    private void deactivateAll()
    {
        // Iterate registered callbacks
        Enumeration<String> e = _wifiCallbacks.keys();
        while (e.hasMoreElements()) {
            String ss = e.nextElement();
            // Call deactivate
            WifiCallback cb = _wifiCallbacks.get(ss);
            cb.deactivate();
        }
    }

    private GBrirotoPrivate _briroto;
    private GWifiProvider _wifiProvider;
    private GHashtable<String, WifiCallback> _wifiCallbacks;
    private GWifiInfo _connectionInfo;
}
