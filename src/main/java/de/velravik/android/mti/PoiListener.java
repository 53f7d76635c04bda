/*
 * Receives one result per Poi call. deletePoiItemResult also returns poiTag as an int, while
 * deletePoiItem takes poiTag as a string.
 */
package de.velravik.android.mti;

import de.velravik.android.mti.enums.ApiError;

public interface PoiListener {
	
	public void addPoiLayerResult(int requestId, ApiError errorMsg);
	public void deletePoiLayerResult(int requestId, ApiError errorMsg);
	public void deleteAllPoiLayerResult(int requestId, ApiError errorMsg);
	public void addPoiItemResult(int requestId, ApiError errorMsg);
	public void deletePoiItemResult(int requestId, int poiTag, ApiError errorMsg);
	
}
