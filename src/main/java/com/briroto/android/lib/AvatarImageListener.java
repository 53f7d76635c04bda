package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GImage;
import com.briroto.android.hal.Helpers;

/* package */ class AvatarImageListener implements GEventListener {

    /* package */ AvatarImageListener(LiteBriroto parent) {
        _parent = parent;
    }

    @Override
    public void eventsOccurred(GBriroto object, int type, int code, Object info)
    {
        // make sure we are started
        GBrirotoPrivate briroto = (GBrirotoPrivate)object;
        // Events are ignored once Briroto is not started, and the listener stays attached.
        if ( ! briroto.isStarted())
        {
            return;
        }

        // make sure this is the event we wanted
        if (0 == (code & 1)) {
            // Only events with bit 1 of code set are handled.
            return;
        }

        // process the image source
        GImage image = (GImage)info;
        switch (image.getState())
        {
            case 1:
            {
                // State 1 keeps the listener attached for a later state.
                break;
            }
            case 2:
            {
                // State 2 makes the loaded drawable the user's avatar, then detaches.
                briroto.getUserManager().getSelf().setAvatar(image.getDrawable());
                image.removeListener(Helpers.wrapThis(this));
                break;
            }
            default:
            {
                // Any other state detaches without changing the avatar.
                image.removeListener(Helpers.wrapThis(this));
                break;
            }
        }
    }

    private final LiteBriroto _parent;
}
