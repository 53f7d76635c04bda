package com.briroto.android.lib;

import com.briroto.android.hal.GDrawablePrivate;

/**
 * Stores the avatar locally while it can't be uploaded, so a later sync can upload it from the
 * local avatar URL.
 */
class AvatarCacheJob extends CacheJob
{
    private GBrirotoPrivate _briroto;
    private GImageCachePrivate imageCache;
    private GImagePrivate avatarImage;
    private GDrawablePrivate drawable;
    private String cacheKey;
    private String hash;
    private boolean _success;

    public AvatarCacheJob(AvatarUploaderImpl owner, GBrirotoPrivate briroto, GImagePrivate avatarImage, GDrawablePrivate drawable, String hash)
    {
        this.owner = owner;
        _briroto = briroto;
        imageCache = briroto.getImageCachePrivate();

        // Keep reference to avatar image and drawable.
        this.avatarImage = avatarImage;
        this.drawable = drawable;
        this.hash = hash;
        cacheKey = AvatarUploaderImpl.getLocalAvatarUrl();

        // Assume that the caching will fail.
        _success = false;

        // Store the drawable to the memory cache.
        imageCache.getMemoryCache().cache(cacheKey, drawable);
    }

    @Override
    public boolean useHandler()
    {
        return true;
    }

    @Override
    public void onProcess()
    {
        // Delete any locally cached avatar.
        imageCache.removeFromCache(cacheKey);

        // Attempt to cache the avatar image.
        _success = imageCache.saveToCache(cacheKey, drawable, true);
        imageCache.saveIndex();
    }

    @Override
    public void onComplete()
    {
        // Check if we are still running.
        if (_briroto.isStarted())
        {
            // Check if the image was cached.
            if (_success)
            {
                // Update the avatar image with the details from caching the image.
                avatarImage.setUrl(cacheKey);
                avatarImage.setHashCode(hash);
                avatarImage.setDrawable(drawable);
            }

            // Notify the avatar uploader that we're done uploading the avatar.
            GAvatarUploader avatarUploader = _briroto.getAvatarUploader();
            // On success the avatar URL is now the local key, which isAvatarSynced treats as not
            // yet synced.
            avatarUploader.uploadingComplete(_success, false);
        }
    }

    final AvatarUploaderImpl owner;
}
