package de.velravik.android.maptripapi;

import de.velravik.android.maptripapi.enums.FmrActionType;

/**
 * This listener forwards route following callbacks to the implementing class.
 */
public interface FollowMeRouteListener {

    /**
     * This callback is used in order to indicate the progress of a follow-me route calculation
     *
     * The following diagram shows the availability of the followMeRouteProgess method during the lifecycle of Api.
     * <br>
     * <br>
     * <img src="doc-files/followMeRouteProgress01.png">
     *
     * @param progress Progress of the route calculation (0...1)
     * @return if the user wants the route calculation stopped, TRUE should be returned, else FALSE
     */
    boolean followMeRouteProgress(double progress);

    /**
     * This callback is used in order to indicate a followme route event
     *
     * @param event followme route event
     * @param eventInfo return data for certain followme route event
     */
    boolean followMeEvent(int event, String eventInfo);

    /**
     * This callback is used in order to indicate a followme route action
     *
     * @param action type of the action
     * @param docPath document path belonging to the action
     */
    boolean followMeAction(FmrActionType action, String docPath);
}
