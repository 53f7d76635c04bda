/*
 * Lists the device orientations the SDK distinguishes, with an unknown value first.
 */
package com.bosch.mip.data;

public enum DeviceOrientation {
		DEVICE_ORIENTATION_UNKNOWN,
		DEVICE_ORIENTATION_PORTRAIT,
		DEVICE_ORIENTATION_UPSIDEDOWN,
		DEVICE_ORIENTATION_LANDSCAPELEFT,
		DEVICE_ORIENTATION_LANDSCAPERIGHT
}
