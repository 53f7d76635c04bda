/*
 * Turns network state broadcasts into listener calls. CONNECTED reports the SSID and BSSID from
 * the broadcast's WifiInfo extra, DISCONNECTED reports null, and other states are ignored. Nothing
 * is reported once the monitor's listener is cleared, and every error is swallowed.
 */
package com.briroto.android.hal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

class WifiStateReceiver extends BroadcastReceiver
{
	WifiStateReceiver(WifiMonitor wifi)
	{
		// Init
		this.wifi = wifi;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			if(wifi.wifiListener != null)
			{
				String action = intent.getAction();
				// NETWORK_STATE_CHANGED_ACTION is the "android.net.wifi.STATE_CHANGE" action that
				// WifiMonitor registers for.
				if(WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action))
				{
					NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
					NetworkInfo.State state = networkInfo.getState();

					if(NetworkInfo.State.CONNECTED == state)
					{
						// If this extra is missing, fromWifiInfo throws, the catch below absorbs
						// it, and the listener is not told about the connection.
						WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
						wifi.wifiListener.connected(WifiMonitor.fromWifiInfo(wifiInfo));
					}
					else if(NetworkInfo.State.DISCONNECTED == state)
						wifi.wifiListener.disconnected(null);
				}
			}
		}
		catch (Throwable t)
		{
		}
	}

	final WifiMonitor wifi;
}
