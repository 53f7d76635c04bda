/*
 * Adds mutators to GImage for drawable, URL, state, hash code and supported cache, and attachCache
 * to bind the image to a GImageCache.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GImage;
import com.briroto.android.core.GDrawable;

/**
 * Library-side image with mutators.
 */
public interface GImagePrivate extends GImage
{
    void attachCache(GImageCache cache);
    String getHashCode();
    int getSupportedCache();
    void setDrawable(GDrawable drawable);
    void setHashCode(String code);
    void setState(int state);
    void setSupportedCache(int supportedCache);
    void setUrl(String url);
}
