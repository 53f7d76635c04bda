/*
 * Receives one result per Mapviewer call, each as a requestId and an ApiError with no further
 * data.
 */
package de.velravik.android.mti;

import de.velravik.android.mti.enums.ApiError;

public interface MapviewerListener {
	
	public void setViewingHeightResult(int requestId, ApiError errorMsg);
	public void setCenterPointResult(int requestId, ApiError errorMsg);
	public void showDynamicLayerResult(int requestId, ApiError errorMsg);
	public void hideLayerResult(int requestId, ApiError errorMsg);
	
}
