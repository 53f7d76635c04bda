package de.velravik.android.maptripapi;

import de.velravik.android.maptripapi.enums.ApiError;

/**
 * Used for the callback of {@link LiveService#registerLiveServiceListener(LiveServiceListener)} .
 */
public interface LiveServiceListener {
	/**
	 * Reports the outcome of LiveService initialization through status.
	 */
	public void liveServicesReady(final ApiError status);
}
