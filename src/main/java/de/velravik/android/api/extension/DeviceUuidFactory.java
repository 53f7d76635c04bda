/*
 * Produces one UUID per installation and keeps it in a static field that every instance shares.
 * The private constructor reads a stored UUID string from shared preferences. When none is stored,
 * it derives a UUID from hardware and system identifiers and writes it back, so later runs return
 * the same value. getInstance creates the single instance on its first call, and getDeviceUuid and
 * getDeviceIdString then read the static field. One specific package name keeps the fixed
 * preferences file and an older derivation; every other package uses a per-package file and a
 * combined derivation.
 */
package de.velravik.android.api.extension;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * Retrieve a unique device id, maximum 40 chars long.
 */

/*
 * <uses-permission
 * android:name="android.permission.READ_PHONE_STATE"></uses-permission>
 */
class DeviceUuidFactory {
	protected static final String PREFS_FILE = "device_id.xml";
	protected static final String PREFS_DEVICE_ID = "device_id";
	/**
	 * Static, so any later instance reuses the first value and its constructor skips all lookup
	 * work.
	 */
	protected static UUID uuid;

	private static DeviceUuidFactory instance = null;
	private Context mContext;

	public static DeviceUuidFactory getInstance(Context context) {
		if (instance == null)
			instance = new DeviceUuidFactory(context);
		return instance;
	}

	private DeviceUuidFactory(Context context) {
		mContext = context;
		if (uuid == null) {
			// The outer check avoids locking once the value is set. The inner check stops two
			// threads from each deriving and storing a different value.
			synchronized (DeviceUuidFactory.class) {
				if (uuid == null) {
					final SharedPreferences prefs;
					if ( context.getPackageName().equals("de.mapandroute.android.vnavi") ) {  /* keep old ID file for normal releases */
						prefs = mContext.getSharedPreferences(PREFS_FILE, 0);												
					} else {
						// For example, package "a.b" reads "device_id_a.b.xml", so apps built from
						// this code keep separate IDs.
						prefs = mContext.getSharedPreferences("device_id_"+context.getPackageName()+".xml", 0);
					}
					final String id = prefs.getString(PREFS_DEVICE_ID, null);

					// The stored text must be in UUID.toString form, or UUID.fromString throws
					// IllegalArgumentException.
					if (id != null) { /* return stored id */
						uuid = UUID.fromString(id);
					} else {
						if ( context.getPackageName().equals("de.mapandroute.android.vnavi") ) {  /* keep old IDs for normal releases */

							final String androidId;  
							String wlanMAC = null;
							String btMAC = null;
							// Each lookup has its own try block. A missing service or a null MAC
							// makes the call throw, and the value just stays null.
							try {
								WifiManager wm = (WifiManager) context
										.getSystemService(Context.WIFI_SERVICE);
								wlanMAC = wm.getConnectionInfo().getMacAddress();
								if (wlanMAC.equals("02:00:00:00:00:00"))
									wlanMAC = null;
							} catch (Exception e2) {
							}
							try {
								BluetoothAdapter ba = BluetoothAdapter
										.getDefaultAdapter();
								btMAC = ba.getAddress();
								if (btMAC.equals("02:00:00:00:00:00"))
									btMAC = null;
							} catch (Exception e2) {
							}

							androidId = Settings.Secure.getString(
									context.getContentResolver(),
									Settings.Secure.ANDROID_ID);

							try {
								// Priority is the Wi-Fi MAC, then the Bluetooth MAC, then a random
								// UUID when there is no Android ID. After that comes the Android
								// ID unless it equals the one rejected value, then the telephony
								// device ID, and finally a random UUID.
								if (wlanMAC != null) /* try mac-address */
									uuid = UUID.nameUUIDFromBytes(wlanMAC.getBytes("utf8"));
								else if (btMAC != null)
									uuid = UUID.nameUUIDFromBytes(btMAC.getBytes("utf8"));
								else if (androidId == null)  /* no android-id */
									uuid = UUID.randomUUID();
								else {
									if ( ! "9774d56d682e549c".equals(androidId) ) /* try android-id */
										uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
									else { /* try telephony-id */
										final String deviceId = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
										uuid = (deviceId != null ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")) : UUID.randomUUID());
									}
								}								
							} catch (UnsupportedEncodingException e) {
								throw new RuntimeException(e);
							}

						} else {

							// Joins every source that was found. For example, MAC "aa", Android ID
							// "bb" and serial "cc" give "aabbcc"; the package name is appended and
							// the result is hashed by nameUUIDFromBytes, so equal inputs give an
							// equal UUID.
							String deviceId = "";
							String androidId = null;
							String wlanMAC = null;
							String devID = null;  
							try {
								WifiManager wm = (WifiManager) context
										.getSystemService(Context.WIFI_SERVICE);
								wlanMAC = wm.getConnectionInfo().getMacAddress();
								if (wlanMAC.equals("02:00:00:00:00:00"))
									wlanMAC = null;
							} catch (Exception e2) {
							}
							try {
								devID = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
							} catch (Exception e) {}

							androidId = Settings.Secure.getString(
									context.getContentResolver(),
									Settings.Secure.ANDROID_ID);
							try {
								if (wlanMAC != null)
									deviceId += wlanMAC;
								if (androidId != null ) 
									deviceId += androidId;
								if ( Build.SERIAL != null )
									deviceId += Build.SERIAL;
								if ( devID != null )
									deviceId += devID;
								// With no source at all, a random string is hashed instead;
								// storing the result keeps it stable across runs.
								if (deviceId.isEmpty())
									deviceId = UUID.randomUUID().toString();
								uuid = UUID.nameUUIDFromBytes((deviceId+context.getPackageName()).getBytes("utf8"));
							} catch (UnsupportedEncodingException e) {
								throw new RuntimeException(e);
							}
						}

						/* store id */
						prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
					}
				}
			}
		}
	}

	public UUID getDeviceUuid() {
		return uuid;
	}

	public String getDeviceIdString() {
		return uuid.toString();
	}
}
