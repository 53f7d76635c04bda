/*
 * Reports Wi-Fi connection changes to a GWifiListener. start registers a WifiStateReceiver for
 * network state broadcasts, and that receiver reads wifiListener from this object.
 * getConnectionInfo asks WifiManager for the current connection on demand and converts the result
 * to WifiConnectionInfo. stop unregisters the receiver and drops the context; after that,
 * getConnectionInfo returns null because the resulting error is caught.
 */
package com.briroto.android.hal;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

class WifiMonitor implements GWifiProvider
{
	Context context;
	public WifiMonitor(Context context)
	{
		this.context = context;
	}

	@Override
	public void start(GWifiListener listener)
	{
		// Cache the listener
		wifiListener = listener;

		// Create the wifi state receiver and start tracking changes
		stateReceiver = new WifiStateReceiver(this);
		context.registerReceiver(stateReceiver, new IntentFilter("android.net.wifi.STATE_CHANGE"));
	}

	@Override
	public void stop()
	{
		// Unregister
		context.unregisterReceiver(stateReceiver);

		// Release references
		context = null;
		stateReceiver = null;
		wifiListener = null;
	}

	@Override
	public void enablePulling(boolean enabled, int interval)
	{
		// Nothing to do; changes are reported by the state receiver
	}

	@Override
	public GWifiInfo getConnectionInfo()
	{
		try
		{
			WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			if (null != info)
			{
				return fromWifiInfo(info);
			}
		}
		catch (Throwable t)
		{
		}
		return null;
	}

	/**
	 * wifiInfo is used without a null check.
	 */
	public static WifiConnectionInfo fromWifiInfo(WifiInfo wifiInfo)
	{
		return new WifiConnectionInfo(wifiInfo.getSSID(), wifiInfo.getBSSID());
	}

	private WifiStateReceiver stateReceiver;
	GWifiListener wifiListener;
}
