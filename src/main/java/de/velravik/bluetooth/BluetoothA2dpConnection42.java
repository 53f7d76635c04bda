/*
 * Wraps BluetoothA2dpAidl calls for disconnecting and reconnecting A2DP devices.
 * initializeanddisconnect checks for a BluetoothManager, then an adapter, then an enabled state.
 * It shows a debug toast at the first failing check and disconnects only when all three pass.
 * reconnectandunitialize reconnects first and then unbinds the service.
 */
package de.velravik.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import de.velravik.sound.SoundHelper;

public class BluetoothA2dpConnection42 {

	public void initializeanddisconnect(Context context) {
		try {
			BluetoothManager btm = (BluetoothManager) context
					.getSystemService(Context.BLUETOOTH_SERVICE);
			if (btm == null) {
				SoundHelper.showDebugToast("No Bluetooth Manager");
			} else {
				BluetoothAdapter bta = btm.getAdapter();
				if (bta == null) {
					SoundHelper.showDebugToast("No Bluetooth Adapter");
				} else {
					if (!bta.isEnabled()) {
						SoundHelper.showDebugToast("Bluetooth not enabled.");
					} else {
						BluetoothA2dpAidl.getIBluetoothA2dpAndDisconnect(context);
					}
				}
			}
		} catch (Exception e) {
			// Any exception from the checks or the disconnect is printed and swallowed, so callers
			// get no failure signal.
			e.printStackTrace();
		}
	}
	
	public void reconnectandunitialize(Context context) {
	    BluetoothA2dpAidl.reconnectBluetoothA2dpDevices(context);
        BluetoothA2dpAidl.unbindBluetoothA2dpService(context);
	}

	public void reconnect(Context context) {
	    BluetoothA2dpAidl.reconnectBluetoothA2dpDevices(context);
	}
	
	
	public static void setBluetoothReconfigureListener(IBluetoothReconfigureListener listener) {
        BluetoothA2dpAidl.setReconfigureListener(listener);
	}
}
