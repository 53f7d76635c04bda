package com.briroto.android.rpc;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GImage;
import com.briroto.android.core.GCommon;
import com.briroto.android.hal.Helpers;

/**
 * One-shot waiter: it forwards at most one image notification to its GLoadListener, then detaches
 * itself from the image.
 */
class ImageLoader implements GEventListener {
    /**
     * The GLoadListener interface is used to notify consumer that an image has been loaded
     */
    public interface GLoadListener extends GCommon {
        /**
         * Notification that image has been loaded
         *
         * @param avatar Avatar image that has been loaded
         */
        void imageLoaded(GImage avatar);
    }

    public static void requestImage(GImage image, GLoadListener listener) {
        // If we have a drawable, then we've got the image
        if (null != image.getDrawable()) {
            notifyListener(listener, image);
            return;
        }

        // If the load is complete (we'll assume we can't produce a drawable), indicate the notification
        int imageState = image.getState();
        // State 3 returns without adding a listener, so the consumer is never notified in that
        // case.
        if (3 == imageState) {
            return;
        }

        // Wait (once) and then load
        image.addListener(new ImageLoader(listener));
        // The listener is added in every state that reaches here; only state 1 skips load().
        if (1 == imageState) {
            // Already loading, simply wait
        } else {
            image.load();
        }
    }

    protected static void notifyListener(GLoadListener listener, GImage image) {
        if (null != listener) {
            listener.imageLoaded(image);
        }
    }

    private ImageLoader(GLoadListener listener) {
        m_listener = listener;
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int eventType, int eventMask, Object object) {
        // Only image state events are relevant to us
        if (BrirotoEvents.LISTENER_IMAGE == eventType) {
            if (0 != (eventMask & BrirotoEvents.IMAGE_CHANGED)) {
                // Once the image is no longer loading, notify our consumer if we've got a drawable
                final GImage image = (GImage) object;
                int imageState = image.getState();
                // Any state other than 1 ends the wait, even with no drawable, so the consumer may
                // never get imageLoaded.
                if (1 != imageState) {
                    if (null != image.getDrawable()) {
                        notifyListener(m_listener, image);
                    }

                    // No longer require any notification
                    image.removeListener(Helpers.wrapThis(this));
                    // Cleared so a late event after removal cannot notify the consumer twice.
                    m_listener = null;
                }
            }
        }
    }

    private GLoadListener m_listener;
}
