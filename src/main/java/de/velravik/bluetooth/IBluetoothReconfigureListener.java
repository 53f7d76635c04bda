package de.velravik.bluetooth;

import android.content.Context;

/**
 * Callbacks from BluetoothA2dpAidl after it has tried to disconnect A2DP devices.
 */
public interface IBluetoothReconfigureListener {
	public void onBluetoothConfigurationChanged(Context context); // A2dp devices were disconnected
	public void onBluetoothConfigurationNeedsChange(Context context); // A2dp is on but no device was disconnected
}
