/*
 * Callback contract of the follow-me guidance. An implementer receives the life-cycle changes
 * (started, stopped, paused, continued, start failed) and, during guidance, the route-calculation
 * progress and each recorded event and collection action that is reached. Most calls may arrive
 * off the UI thread, so an implementation that touches views must hand that work to the UI thread
 * itself.
 */
package de.velravik.maptrip.apihelper;

import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.FmrActionType;

/**
 * Callbacks of FollowMeController. Started, stopped, the start error and the engine's progress,
 * event and action callbacks may come on any thread; paused and continued come on the thread that
 * paused or continued (the UI thread).
 */
public interface FollowMeStateListener
{
	public void OnFollowMeStarted();

	public void OnFollowMeStopped();

	public void OnFollowMePaused();

	public void OnFollowMeContinued();

	public void OnStartFollowMeError(ApiError err);

	/**
	 * @param progressInPercent progress of the route calculation, 0 to 100
	 */
	public void followMeRouteProgress(double progressInPercent);

	/**
	 * A recorded event was reached; text is the event's description.
	 */
	public void followMeEvent(int event, String text);

	/**
	 * A recorded collection action was reached.
	 */
	public void followMeAction(FmrActionType action, String text);
}
