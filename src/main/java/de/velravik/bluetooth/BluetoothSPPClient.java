/*
 * Holds one process-wide client whose socket and output stream are set by a background connect
 * thread and used by send and flush. Every access to the pair goes through the object's monitor,
 * so callers see either both set or both null. A write or flush error closes the socket and clears
 * the pair, after which sends are dropped until a later connect succeeds.
 */
package de.velravik.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import de.velravik.util.Log;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Client of a Bluetooth serial port (SPP) device that receives the navigation info as text lines.
 * Connecting runs in the background; text sent before the connection stands is dropped.
 */
public class BluetoothSPPClient {

	private static final String TAG = "BluetoothSPPClient";
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private static BluetoothSPPClient instance = null;

	private BluetoothSocket socket = null;
	private OutputStream out = null;

	public static BluetoothSPPClient Instance() {
		if (instance == null) {
			instance = new BluetoothSPPClient();
		}
		return instance;
	}

	/**
	 * Closes any open connection before dropping the instance, so the next Instance call starts
	 * unconnected.
	 */
	public static void reset() {
		if (instance != null) {
			instance.uninit();
		}
		instance = null;
	}

	/**
	 * Connects to the device with the MAC address.
	 */
	public void connect(final String macAddress) {
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || macAddress == null || !BluetoothAdapter.checkBluetoothAddress(macAddress)) {
			Log.e(TAG, "connect: no adapter or invalid address " + macAddress);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					BluetoothDevice device = adapter.getRemoteDevice(macAddress);
					BluetoothSocket s = device.createRfcommSocketToServiceRecord(SPP_UUID);
					s.connect();
					// Publishes socket and stream under the same lock that send, flush and uninit
					// hold.
					synchronized (BluetoothSPPClient.this) {
						socket = s;
						out = new BufferedOutputStream(s.getOutputStream());
					}
					Log.i(TAG, "connected to " + macAddress);
				} catch (IOException | SecurityException e) {
					Log.e(TAG, "connect failed " + e);
				}
			}
		}, TAG).start();
	}

	public synchronized void send(String text) {
		if (out != null) {
			try {
				// Bytes go into the buffer and reach the device only on flush or when the buffer
				// fills; getBytes uses the platform default charset.
				out.write(text.getBytes());
			} catch (IOException e) {
				Log.e(TAG, "send failed " + e);
				uninit();
			}
		}
	}

	public synchronized void flush() {
		if (out != null) {
			try {
				out.flush();
			} catch (IOException e) {
				Log.e(TAG, "flush failed " + e);
				uninit();
			}
		}
	}

	public synchronized void uninit() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
		}
		socket = null;
		out = null;
	}
}
