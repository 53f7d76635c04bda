package com.briroto.android.lib;

import com.briroto.android.hal.GDrawablePrivate;
import com.briroto.android.hal.Platform;

/**
 * Hashes the avatar off the handler thread, then passes the drawable and hash back through
 * uploadAvatar on the handler thread.
 */
class AvatarHashJob extends CacheJob
{
    private GBrirotoPrivate _briroto;
    private GDrawablePrivate drawable;
    private String hash;

    public AvatarHashJob(AvatarUploaderImpl owner, GBrirotoPrivate briroto, GDrawablePrivate drawable)
    {
        this.owner = owner;
        _briroto = briroto;

        // Keep reference to the drawable to be hashed.
        this.drawable = drawable;
    }

    @Override
    public boolean useHandler()
    {
        // Return true result so the complete method is called on the handler thread.
        return true;
    }

    @Override
    public void onProcess()
    {
        // Hash the drawable's buffer, compressing the drawable first if there is no buffer yet.
        if ((drawable.getBuffer() != null) || ((drawable.compress() == true) && (drawable.getBuffer() != null)))
        {
            hash = Platform.sha1(drawable.getBuffer(), drawable.getLength());
        }
    }

    @Override
    public void onComplete()
    {
        // Check if we are still running.
        if (_briroto.isStarted())
        {
            // Get the avatar uploader and start uploading the avatar.
            GAvatarUploader avatarUploader = _briroto.getAvatarUploader();
            avatarUploader.uploadAvatar(drawable, hash);
        }
    }

    final AvatarUploaderImpl owner;
}
