/*
 * Callback pair through which the user's answer about a reported speed camera is delivered.
 */
package de.velravik.maptrip;

/**
 * Told whether the user confirmed or rejected a reported speed camera.
 */
public interface ICameraReportConfirmListener {

	void onCameraReportConfirmed();

	void onCameraReportRejected();
}
