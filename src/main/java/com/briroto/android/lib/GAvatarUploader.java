/*
 * Uploads and syncs the user's avatar image: it is started with the private briroto instance and
 * also receives events as a GEventListener. The upload calls return a boolean, and
 * uploadingComplete carries the outcome, including an avatarLost flag.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.hal.GDrawablePrivate;

public interface GAvatarUploader extends GEventListener
{
    public void start(GBrirotoPrivate briroto);
    public void stop();

    public boolean uploadAvatar(GDrawablePrivate image);
    public boolean uploadAvatar(GDrawablePrivate image, String hash);
    /**
     * There are three upload entry points: without a hash, with a hash, and a core variant that
     * also takes both.
     */
    public boolean uploadAvatarCore(GDrawablePrivate image, String hash);
    public void uploadingComplete(boolean success, boolean avatarLost);

    public boolean isUploadingAvatar();
    public boolean isAvatarSynced();
    public void syncAvatar();

    public void sessionFailed(String accessToken, GDrawablePrivate image, String hash);
}
