package de.velravik.android.api.extension;

import android.view.MotionEvent;

/**
 * <p>
 * Interface which can be used with the <b>Mapview</b> class so that there is a listener which listen to some touch events.
 * </p>
 */
public interface MapviewGestureListener {
    /**
     * <p>
     * Event that is generated when a map is touched.
     * </p>
     * 
     * @param event the event.
     */
    public void onMapTouchEvent(MotionEvent event);
    /**
     * <p>
     * Event that is generated when a map is single tapped.
     * </p>
     * 
     * @param x the x position.
     * @param y the y position.
     */
    public void onMapSingleTapEvent(float x, float y);
    /**
     * <p>
     * Event that is generated when a map is long pressed.
     * </p>
     * 
     * @param x the x position.
     * @param y the y position.
     */
    public void onMapLongPressEvent(float x, float y);
}
