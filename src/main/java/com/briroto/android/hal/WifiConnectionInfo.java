/*
 * Pairs an SSID and a BSSID as WifiInfo reports them; isEqual compares both fields through
 * Helpers.safeEquals.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

class WifiConnectionInfo implements GWifiInfo
{
	public WifiConnectionInfo(String ssid, String bssid)
	{
		// Initialize
		this.ssid = ssid;
		this.bssid = bssid;
	}

	@Override
	public String getSSID() { return ssid; }

	@Override
	public String getBSSID() { return bssid; }

	@Override
	public boolean isEqual(GCommon o)
	{
		// A GCommon of any other type throws ClassCastException here; null passes the cast and
		// makes the method return false.
		WifiConnectionInfo wci = (WifiConnectionInfo)o;
		return (null != wci &&
			Helpers.safeEquals(ssid, wci.ssid) &&
			Helpers.safeEquals(bssid, wci.bssid));
	}

	private String ssid;
	private String bssid;
}
