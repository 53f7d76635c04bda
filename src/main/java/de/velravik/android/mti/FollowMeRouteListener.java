/*
 * Declares the callbacks matching FollowMeRoute: one result per call with a requestId and an
 * ApiError, some also returning a boolean or a string. Two notifications without a requestId
 * report that route recording has started or stopped.
 */
package de.velravik.android.mti;

import de.velravik.android.mti.enums.ApiError;

public interface FollowMeRouteListener {
	
	public void startFollowGpsPathResult(int requestId, ApiError errorMsg);
	public void pauseFollowGpsPathResult(int requestId, ApiError errorMsg);
	public void continueFollowGpsPathResult(int requestId, ApiError errorMsg);
	public void stopFollowGpsPathResult(int requestId, ApiError errorMsg);
	/**
	 * Delivers the paused state as a boolean, while isFollowMeRoutePaused itself returns an int.
	 */
	public void isFollowMeRoutePausedResult(int requestId,boolean returnedBoolean, ApiError errorMsg);
	public void addFollowMeEventToRecordResult(int requestId, ApiError errorMsg);
	public void setStopModeResult(int requestId, ApiError errorMsg);
	public void startFollowMeSimulationResult(int requestId, ApiError errorMsg);
	public void getFollowMeRouteFileResult(int requestId, String returnedString, ApiError errorMsg);
	public void routeRecordingStarted();
	/**
	 * Carries a file name with the stop notification.
	 */
	public void routeRecordingStopped(String fileName);

}
