/*
 * Fills in the current user's nickname and avatar from caller-supplied values, but only where the
 * user has none yet. initProfile stores the values in public fields and then either applies them
 * at once, if history is already synced, or registers itself as a listener and applies them when
 * the platform reports a server sync. An avatar given as an HTTP(S) URL is downloaded through the
 * image cache, and image events finish the assignment once the drawable arrives.
 */
package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GImage;
import com.briroto.android.api.GUser;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class ProfileInitializer implements GEventListener
{
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // PUBLIC STATICS
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public static boolean isProfileEmpty(GBriroto briroto)
    {
        // Returns true only when both the nickname is empty and the avatar has no URL; either one
        // being set makes the profile non-empty.
        GUser self = briroto.getUserManager().getSelf();
        return ((Helpers.isEmpty(self.getNickname())) && (self.getAvatar().getUrl() == null));
    }

    public static boolean shouldInitProfile(GBriroto briroto)
    {
        // The result is the boolean "g.initProf" entry of the config contents.
        GPrimitive config = briroto.getConfig().getContents();
        return config.getBool(Helpers.staticString("g.initProf"));
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // PUBLIC METHODS
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public boolean initProfile(GBriroto briroto, String nickname, String avatarUrl)
    {
        // Passes a null drawable, so applyProfile falls back to the avatar URL.
        return initProfile(briroto, nickname, avatarUrl, null);
    }

    public boolean initProfile(GBriroto briroto, String nickname, String avatarUrl, GDrawable avatar)
    {
        // Stays false when briroto is null or not started, and nothing is stored in that case.
        boolean result = false;

        // Make sure we get a valid object
        if ((briroto != null) && (briroto.isStarted())) {
            // Save off nickname, avatar URL and avatar
            _nickname = nickname;
            // These fields are overwritten on every call, so a deferred apply uses the values from
            // the latest call.
            _avatarUrl = avatarUrl;
            _avatar = avatar;

            // We can apply the profile only if history was already synchronized
            if (briroto.getHistoryManager().isSynced()) {
                applyProfile(briroto);
            } else {
                // Defers the work: eventsOccurred calls applyProfile on the sync event and then
                // unregisters.
                briroto.addListener(Helpers.wrapThis(this));
            }
            result = true;
        }

        return result;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // PRIVATE METHODS
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void applyProfile(GBriroto briroto)
    {
        // Update user's profile information asynchronously
        GUser self = briroto.getUserManager().getSelf();
        // An existing nickname is never overwritten, and an empty one is left as is unless a value
        // was supplied.
        if ((!Helpers.isEmpty(_nickname)) && (Helpers.isEmpty(self.getNickname()))) {
            self.setNickname(_nickname);
        }

        // Avatar loading is more of a hassle
        if (self.getAvatar().getUrl() == null) {
            // A supplied drawable takes precedence over the URL.
            if (_avatar != null) {
                self.setAvatar(_avatar);
            } else if (!Helpers.isEmpty(_avatarUrl)) {
                if (_avatarUrl.indexOf("http", 0) == 0) {
                    // This is a valid HTTP URL, download the image.
                    GImagePrivate avatarImage = (GImagePrivate) BrirotoFactory.createImage(null);
                    // Clears every cache bit; ImageCache.extract checks bit 1 before trying its
                    // memory cache.
                    avatarImage.setSupportedCache(0);
                    avatarImage.attachCache(((GBrirotoPartner) briroto).getImageCache());
                    avatarImage.setUrl(_avatarUrl);
                    // The listener is added before load so that state changes raised during
                    // loading reach eventsOccurred.
                    avatarImage.addListener(Helpers.wrapThis(this));
                    avatarImage.load();
                } else {
                    // Otherwise create the drawable directly from the URL and assign it.
                    _avatar = CoreFactory.createDrawable(_avatarUrl, 0);
                    self.setAvatar(_avatar);
                }
            }
        }
    }

    private void applyAvatar(GBriroto briroto, GDrawable avatar)
    {
        GUser self = briroto.getUserManager().getSelf();
        // Rechecked because the download finishes later, and an avatar URL may have been set in
        // the meantime.
        if (self.getAvatar().getUrl() == null) {
            self.setAvatar(avatar);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // OVERRIDES
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void eventsOccurred(GBriroto briroto, int category, int eventCode, Object object)
    {
        // We only process if briroto is still started
        if (briroto.isStarted()) {
            if (BrirotoEvents.LISTENER_PLATFORM == category) {
                // The event code is a bit mask, so the sync bit is tested with & rather than
                // equality.
                if ((eventCode & BrirotoEvents.PLATFORM_SYNCED_WITH_SERVER) != 0) {
                    applyProfile(briroto);
                    briroto.removeListener(Helpers.wrapThis(this));
                }
            } else if (BrirotoEvents.LISTENER_IMAGE == category) {
                GImage image = (GImage) object;
                switch (image.getState()) {
                    // State 1 means loading is still in progress, so the listener stays
                    // registered.
                    case 1:
                        break;
                    case 2:
                        // State 2 means a drawable is available and is applied.
                        applyAvatar(briroto, image.getDrawable());
                        image.removeListener(Helpers.wrapThis(this));
                        break;
                    // Any other state drops the listener without touching the avatar.
                    default:
                        image.removeListener(Helpers.wrapThis(this));
                        break;
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // PUBLIC FIELDS
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public String _nickname;
    /**
     * Public fields hold the pending values between initProfile and the deferred applyProfile.
     */
    public String _avatarUrl;
    public GDrawable _avatar;
}
