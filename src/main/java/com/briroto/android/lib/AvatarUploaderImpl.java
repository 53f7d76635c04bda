package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GImage;
import com.briroto.android.hal.GDrawablePrivate;
import com.briroto.android.hal.Helpers;

/**
 * Drives uploading of the self user's avatar. The uploading flag allows only one attempt at a
 * time, and uploadingComplete is the one place that clears it. While the server post is not ready,
 * the drawable and hash wait in pendingDrawable and pendingHash until an event of type 1 with bit
 * 8 retries them.
 */
class AvatarUploaderImpl implements GAvatarUploader
{
    private GBrirotoPrivate _briroto;
    private GJobQueue jobQueue;
    private GUserPrivate selfUser;
    private GImagePrivate avatarImage;
    private boolean uploading = false;
    private GDrawablePrivate pendingDrawable;
    private String pendingHash;

    public AvatarUploaderImpl()
    {
    }

    /**
     * Posts to the handler instead of creating the uploader inline, so creation happens on a later
     * turn of the handler's queue.
     */
    public static void scheduleStart(GBrirotoPrivate briroto)
    {
        briroto.getHandler().post(new AvatarStartTask(briroto));
    }
    
    @Override
    public void start(GBrirotoPrivate briroto)
    {
        // Keep reference to Briroto object.
        _briroto = briroto;

        // Get a reference to the Image cache job queue and the self user.
        jobQueue = ((GImageCachePrivate)_briroto.getImageCache()).getJobQueue();
        selfUser = (GUserPrivate)_briroto.getUserManager().getSelf();
        avatarImage = (GImagePrivate)selfUser.getAvatar();
        
        // Listen to any config changes.
        _briroto.getConfig().addListener(Helpers.wrapThis(this));
    }

    @Override
    public void stop()
    {
        // We're stopping, so remove all our listeners.
        GEventListener listener = Helpers.wrapThis(this);
        _briroto.getConfig().removeListener(listener);
        _briroto.removeListener(listener);
        avatarImage.removeListener(listener);
        
        // Reset fields
        pendingDrawable = null;
        pendingHash = null;
        avatarImage = null;
        selfUser = null;
        jobQueue = null;
        // All references are null from here, so start must run again before any other method is
        // called.
        _briroto = null;
    }

    @Override
    public void syncAvatar()
    {
        // If our avatar is not synced and we can upload it now, then start the upload process.
        if ((isAvatarSynced() == false) && canUploadNow())
        {
            // Set the uploading flag.
            uploading = true;

            // Is the avatar image already loaded?
            GDrawablePrivate drawable = (GDrawablePrivate)avatarImage.getDrawable();
            // Loading is asynchronous. The upload resumes in eventsOccurred when the image reports
            // state 2, and any state other than 1 or 2 ends the attempt as a failed cached upload.
            if (drawable == null)
            {
                // Load the drawable.
                loadAvatar();
            }
            else
            {
                // The avatar is already loaded, so simply start an upload for that image.
                uploadAvatarCore(drawable, avatarImage.getHashCode());
            }
        }
    }

    /**
     * Returns false without queuing if an attempt is already running. Otherwise the flag stays set
     * until uploadingComplete, even when hashing later yields no hash.
     */
    @Override
    public boolean uploadAvatar(final GDrawablePrivate drawable)
    {
        // Check if we're already uploading our avatar.
        if (isUploadingAvatar())
        {
            // We are already uploading an avatar, so do nothing.
            return false;
        }

        // Yes, we're uploading an avatar.
        uploading = true;

        // Immediately queue a job to generate a hash of the avatar image.
        jobQueue.addJob(new AvatarHashJob(this, _briroto, drawable));

        // Let the caller know that uploading will continue in the background.
        return true;
    }

    /**
     * Receives the result of AvatarHashJob. A null hash, or one equal to the current avatar hash,
     * ends the attempt without an upload and clears the uploading flag.
     */
    @Override
    public boolean uploadAvatar(final GDrawablePrivate drawable, String hash)
    {
        // If no hash was provided, immediately finish uploading the avatar.
        if (hash == null)
        {
            // We're no longer uploading our avatar.
            uploadingComplete(false, false);
            return false;
        }

        // Check if the provided hash matches the one we're using for the avatar.
        if (Helpers.safeEquals(hash, avatarImage.getHashCode()))
        {
            // They match, so no need to re-upload the avatar.
            uploadingComplete(false, false);
            return false;
        }

        // Start uploading the avatar, by caching and/or uploading it.
        return uploadAvatarCore(drawable, hash);
    }

    /**
     * Only auth state 3 lets the upload go ahead. Any other state parks the drawable and hash and
     * returns false, leaving the uploading flag set. A true result only means a job was queued,
     * and that job reports the outcome later.
     */
    @Override
    public boolean uploadAvatarCore(GDrawablePrivate drawable, String hash)
    {
        // Check if the device is fully signed in.
        if (GCP.AUTH_LOGGED_IN != _briroto.getServerPost().getAuthState())
        {
            // The device is currently not signed in, so wait for device to sign in.
            awaitDrawable(drawable, hash);
            return false;
        }

        // Check if we can send our avatar up to the server now.
        if (canUploadNow())
        {
            // We can, so create and queue a job to upload the avatar.
            jobQueue.addJob(new AvatarUploadJob(_briroto, avatarImage, drawable, hash));
        }
        else
        {
            // We can't upload our avatar up to the server now, so create and queue a job to cache the avatar.
            jobQueue.addJob(new AvatarCacheJob(this, _briroto, avatarImage, drawable, hash));
        }

        return true;
    }

    @Override
    public boolean isUploadingAvatar()
    {
        return uploading;
    }

    @Override
    public boolean isAvatarSynced()
    {
        // Are we uploading our avatar right now?
        if (isUploadingAvatar())
        {
            // Yes, we're uploading our avatar. Wait for the upload to complete.
            return false;
        }
        
        // Check if our avatar has been uploaded already.
        String url = avatarImage.getUrl();
        // A URL starting with the avatar scheme points at the local cached copy, so it is not on
        // the server yet. A null, empty or any other URL counts as synced.
        if ((Helpers.isEmpty(url) == false) && (url.indexOf(getAvatarScheme()) == 0))
        {
            // No, our avatar needs to be uploaded.
            return false;
        }
        
        // Our avatar was already uploaded, or a default URL is being used for our avatar.
        return true;
    }

    /**
     * Single exit for every attempt. It clears the flag, the pending state and the listeners
     * before notifying, so a listener that starts a new upload sees a clean state.
     */
    @Override
    public void uploadingComplete(boolean success, boolean inCache)
    {
        // We're no longer uploading our avatar.
        uploading = false;
        pendingDrawable = null;
        pendingHash = null;

        // Stop listening for events.
        GEventListener listener = Helpers.wrapThis(this);
        _briroto.removeListener(listener);
        avatarImage.removeListener(listener);

        // Check if the caller succeeded in uploading or caching the avatar.
        if (success)
        {
            // Update the avatar state.
            avatarImage.setState(2);
        }

        // Check if the images were cached on disk.
        boolean saveNeeded = success;
        // inCache is true only for the load-failure path in eventsOccurred. The cached file is
        // removed in either case. On failure the URL and hash are cleared, so the self user is
        // refreshed and the change is saved.
        if (inCache)
        {
            // Remove the locally cached avatar from disk.
            _briroto.getImageCache().remove(getLocalAvatarUrl());

            // Check if the locally cached avatar was uploaded.
            if (success == false)
            {
                // The locally cached avatar was not uploaded, so reset the avatar
                // of the self user and refresh it.
                avatarImage.setUrl(null);
                avatarImage.setHashCode(null);
                ((GUserManagerPrivate)_briroto.getUserManager()).refreshUser(selfUser);
                saveNeeded = true;
            }
        }

        // Check if we need to save the user manager.
        if (saveNeeded)
        {
            // Save the user manager to disk.
            ((GUserManagerPrivate)_briroto.getUserManager()).save();
        }
        
        // Notify listeners of the avatar state change.
        avatarImage.eventsOccurred(_briroto, BrirotoEvents.LISTENER_IMAGE, BrirotoEvents.IMAGE_CHANGED, avatarImage);

        // Notify listeners of the upload outcome.
        int what = success ? BrirotoEvents.USER_AVATAR_UPLOADED : BrirotoEvents.USER_AVATAR_NOT_UPLOADED;
        selfUser.eventsOccurred(_briroto, BrirotoEvents.LISTENER_USER, what, selfUser);
    }

    /**
     * Auth state 2 parks the avatar until the next server post event. In state 3, a current access
     * token equal to accessToken parks the avatar and passes that value to tokenInvalidated. A different
     * token retries at once. Other states do nothing here.
     */
    @Override
    public void sessionFailed(String accessToken, GDrawablePrivate drawable, String hash)
    {
        // Get the current authentication state.
        int authState = _briroto.getServerPost().getAuthState();
        
        // Check if the device is still trying to sign in.
        if (GCP.AUTH_LOGGING_IN == authState)
        {
            // Yes, the device is waiting for a valid access token. Wait until we get a valid access token.
            awaitDrawable(drawable, hash);
        }
        else if (GCP.AUTH_LOGGED_IN == authState)
        {
            // Compare the access tokens to see if they are different.
            if (Helpers.safeEquals(_briroto.getServerPost().getAccessToken(), accessToken))
            {
                // The access tokens are the same, which means we need a different access token.
                awaitDrawable(drawable, hash);
                ((ServerPostBase)_briroto.getServerPost()).tokenInvalidated(accessToken);
            }
            else
            {
                // The access tokens are different, which means we can try again.
                uploadAvatarCore(drawable, hash);
            }
        }
    }

    /**
     * Only the most recent drawable and hash are kept; an earlier pending pair is overwritten.
     */
    private void awaitDrawable(GDrawablePrivate drawable, String hash)
    {
        // Remember the avatar and listen for events until it can be uploaded.
        pendingDrawable = drawable;
        pendingHash = hash;
        _briroto.addListener(Helpers.wrapThis(this));
    }
    
    private void clearPending()
    {
        pendingDrawable = null;
        pendingHash = null;
        _briroto.removeListener(Helpers.wrapThis(this));
    }

    private void loadAvatar()
    {
        // Load the avatar image.
        avatarImage.addListener(Helpers.wrapThis(this));
        avatarImage.load();
    }

    private void stopListeningImage(GImage avatarImage)
    {
        // If we are finished loading the image, then stop listening for events.
        avatarImage.removeListener(Helpers.wrapThis(this));
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int events, Object source)
    {
        // Check if the server post state was changed.
        if (BrirotoEvents.LISTENER_PLATFORM == type)
        {
            // The retry happens only when both pending values are set. The pending state is
            // cleared and the briroto listener removed in every case.
            if ((events & BrirotoEvents.PLATFORM_LOGIN_SUCCEEDED) != 0)
            {
                GDrawablePrivate drawable = pendingDrawable;
                String hash = pendingHash;

                // Clear out the pending info.
                clearPending();

                // Check if the pending info is available.
                if ((drawable != null) &&
                    (hash != null))
                {
                    // Try to upload the avatar again.
                    uploadAvatarCore(drawable, hash);
                }
            }
        }
        // Check if the avatar state was changed.
        else if (BrirotoEvents.LISTENER_IMAGE == type)
        {
            // Check if the state has changed.
            if ((events & BrirotoEvents.IMAGE_CHANGED) != 0)
            {
                // Check which state has changed.
                GImagePrivate avatarImage = (GImagePrivate)source;
                // State 1 keeps waiting. State 2 means the drawable is loaded. Every other state
                // is treated as a failed load of the locally cached avatar.
                switch (avatarImage.getState())
                {
                    case 1:
                        {
                        }
                        break;

                    case 2:
                        {
                            // Stop listening for the avatar state changed event.
                            stopListeningImage(avatarImage);

                            // The avatar has been loaded, so start uploading the avatar image.
                            uploadAvatarCore((GDrawablePrivate)avatarImage.getDrawable(), avatarImage.getHashCode());
                        }
                        break;

                    default:
                        {
                            uploadingComplete(false, true);
                        }
                        break;
                }
            }
        }
        else if (BrirotoEvents.LISTENER_CONFIG == type)
        {
            // A config event with bit 4 or 8 set (0xc) triggers another sync attempt.
            if ((events & 0xc) != 0)
            {
                syncAvatar();
            }
        }
    }

    /**
     * With no avatar URL yet, uploading is allowed. Once a URL exists, the upload waits until a
     * ticket has been sent or accounts are linked.
     */
    private boolean canUploadNow()
    {
        // Check if we have been assigned an avatar URL.
        GImage avatarImage = selfUser.getAvatar();
        if (avatarImage.getUrl() != null)
        {
            // Check if we have already sent a ticket or linked accounts to our briroto account.
            GConfigPrivate config = _briroto.getConfigPrivate();
            if ((config.hasTicketBeenSent() == false) &&
                (config.areAccountsLinked() == false))
            {
                // The avatar can't be uploaded to the server yet.
                return false;
            }
        }

        return true;
    }

    private static String getAvatarScheme()
    {
        return Helpers.staticString("avatar");
    }
    
    static String getLocalAvatarUrl()
    {
        // Return the local avatar URL, suitable for caching.
        return getAvatarScheme() + "://" + "local" + "/" + "user" + "/" + "self";
    }
   
}
