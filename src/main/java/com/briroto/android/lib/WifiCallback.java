package com.briroto.android.lib;

/**
 * A provider that is told when the wifi network changes.
 */
public interface WifiCallback extends WifiSsidProvider
{
}
