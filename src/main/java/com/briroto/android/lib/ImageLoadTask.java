/*
 * Loads the drawable for an image as a cache job. onProcess pauses briefly and tries the image
 * cache, otherwise loading the URL through the content resolver and optionally saving the result.
 * onComplete then copies the drawable into the image, sets its state to 2 on success or 3 on
 * failure, fires IMAGE_CHANGED and may put the drawable in the memory cache. The drawable and
 * cacheResult fields carry the outcome from onProcess to onComplete.
 */
package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.GDrawablePrivate;

class ImageLoadTask extends CacheJob
{
    private GBrirotoPrivate _briroto;
    private GImagePrivate   image;
    private String          url;
    private GImageCachePrivate imageCache;
    private GContentResolver contentResolver;
    private GDrawablePrivate    drawable;
    private boolean         readCache;
    private boolean         writeCache;
    private boolean         cacheResult;

    public ImageLoadTask(GBrirotoPrivate briroto, GImagePrivate image)
    {
        _briroto = briroto;
        this.image = image;
        url = image.getUrl();
        
        imageCache = _briroto.getImageCachePrivate();
        contentResolver = _briroto.getContentResolver();
        
        int cache = image.getSupportedCache();
        // Bit 1 of the supported-cache mask sets readCache and bit 2 sets writeCache, e.g. a mask
        // of 3 enables both.
        readCache = 0 != (cache & 1);
        writeCache = 0 != (cache & 2);

        cacheResult = false;
    }

    @Override
    public void onProcess()
    {
        // Brief pause before loading.
        Concurrent.sleep(SLEEP_MS);

        // Check for a cache hit.
        if (writeCache) {
            GDrawablePrivate drawable = (GDrawablePrivate)CoreFactory.createDrawable();
            if (imageCache.extractFromCache(url, drawable)) {
                if (readCache) {
                    cacheResult = true;
                }
                this.drawable = drawable;
                return;
            }
        }
        
        // No cache hit. Use the content resolver to load by URL.
        GUri uri = UriImpl.parse(url);
        GDrawablePrivate result = (GDrawablePrivate)contentResolver.load(uri);
        // A null load leaves drawable null, which onComplete reports as state 3.
        if (null != result) {
            if (readCache) {
                cacheResult = true;
            }
            if (writeCache) {
                imageCache.saveToCache(url, result);
            }
        
            drawable = result;
        }
    }

    @Override
    public void onComplete()
    {
        super.onComplete();
        
        // If we got anything back stick it in the associated image.
        if (_briroto.isStarted()) {
            if (null != drawable) {
                image.setDrawable(drawable);
                image.setState(2);
                image.eventsOccurred(_briroto, BrirotoEvents.LISTENER_IMAGE, BrirotoEvents.IMAGE_CHANGED, image);
                if (cacheResult) {
                    imageCache.getMemoryCache().cache(url, drawable);
                }
            } else {
                image.setState(3);
                image.eventsOccurred(_briroto, BrirotoEvents.LISTENER_IMAGE, BrirotoEvents.IMAGE_CHANGED, image);
            }
        }
    }
    
    @Override
    public void onAbort()
    {
        super.onAbort();
        // An abort sets state 3 but, unlike onComplete, fires no event.
        image.setState(3);
    }
    
    @Override
    public boolean useHandler()
    {
        return true;
    }
    
    public static final long SLEEP_MS = 30L;
}
