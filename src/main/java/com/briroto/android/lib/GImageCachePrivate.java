/*
 * Extends GImageCache with start, stop and active state, low-memory handling, index saving, its
 * own GJobQueue and GMemoryCache, and saving and extracting drawables by URL.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GImage;
import com.briroto.android.hal.GDrawablePrivate;

/**
 * Library-side image cache.
 */
public interface GImageCachePrivate extends GImageCache
{
    /**
     * Adds a keep flag to GImageCache.cache; saveToCache has the same two forms.
     */
    boolean cache(GImage image, String url, boolean keep);
    boolean extractFromCache(String url, GDrawablePrivate drawable);
    GJobQueue getJobQueue();
    GMemoryCache getMemoryCache();
    void onLowMemory();
    void removeFromCache(String url);
    void saveIndex();
    boolean saveToCache(String url, GDrawablePrivate drawable);
    boolean saveToCache(String url, GDrawablePrivate drawable, boolean keep);
    void setActive(boolean active);
    void start(GBrirotoPrivate briroto);
    void stop();
}
