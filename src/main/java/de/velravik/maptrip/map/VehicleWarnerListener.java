/*
 * Callbacks from VehicleWarner: blink or clear state for a warning, and a request to start the
 * warning sound.
 */
package de.velravik.maptrip.map;

import android.content.res.AssetFileDescriptor;

import de.velravik.android.maptripapi.enums.VehicleWarningType;

public interface VehicleWarnerListener {
	public void onVehicleWarning(boolean visible, boolean clear, VehicleWarningType warningType, double value);
	public void onVehicleWarningAcoustic(boolean startSound, AssetFileDescriptor afd);
}
