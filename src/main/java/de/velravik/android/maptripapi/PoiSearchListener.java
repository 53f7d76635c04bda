package de.velravik.android.maptripapi;

import de.velravik.android.maptripapi.enums.PoiHandlingCallbackType;

/**
 * Callbacks from the POI notifier and from POI source handling. Both run synchronously, so
 * implementations should return quickly.
 */
public interface PoiSearchListener {

    /**
     * <p>
     * This notification is called whenever a POI has been found by the POI notifier.
     * </p>
     * <p>
     * Note that this method is called in the GUI thread of the application. So please leave immediately to let the GUI
     * be responsive for user input. Useful was running a task to perform all the time consuming stuff in a separated
     * background thread.
     * </p>
     * 
     * @param poiNotification
     *            The POI found.
     * @return Your function must return false, to allow to continue processing with the next callback, or return true
     *         to prevent the next callback from being called.
     */
    public boolean poiNotificationReceived(Waypoint poiNotification);

    /**
     * This notification gives you the ability to handle and reply any POI handling requests, necessary for handling
     * POIs. This notification needs to be replied synchronously.
     * 
     * @param handlingType
     *            The callback type
     * @param poiSource
     *            The PoiSource for whom the request for
     */
    public abstract boolean poiHandling(PoiHandlingCallbackType handlingType, PoiSource poiSource);
}
