package de.velravik.android.maptripapi;

/**
 * Used to get informations to events occurred or occurring in the Mapviewer.
 */
public interface MapviewerListener {
    /**
     * Notifies that the {@link de.velravik.android.api.view.MapView} center position changed.
     * 
     * @param x
     *            new MapView center X position. The origin is the top left corner of
     *            the MapView.
     * @param y
     *            new map center Y position. The origin is the top left corner of
     *            the MapView.
     */
    public void mapCenterChange(final int x, final int y);

    /**
     * Notifies that the listener can retrieve all map content.
     * 
     * @param mapContents
     *            the map content
     * @see MapContent
     */
    public void mapContent(Iterable<MapContent> mapContents);

    /**
     * Notifies that there has been no oblique data found by the Api for the
     * respective map position. This callback gets issued in every frame that the
     * oblique view is active, so make sure not to rely on it being called only
     * once.
     */
    public void noObliqueData();

    /**
     * Notifies that the zoom factor of the {@link de.velravik.android.api.view.MapView}
     * changed.
     */
    public void mapZoomed();

    /**
     * Notifies that a map motion (e.G. a scroll animation) has started.
     */
    public void mapMotionStart();

    /**
     * Notifies that a map motion (e.G. a scroll animation) has stopped.
     */
    public void mapMotionStop();

    /**
     * Notifies that a map data tiles have been started or finished loading.
     * 
     * @param loading true if tiles have just started to be loaded, false otherwise
     */
    public void mapDataLoading(final boolean loading);
}
