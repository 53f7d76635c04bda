/*
 * Declares an image cache keyed by a URL string, in which cache, extract and remove each report
 * their outcome as a boolean.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GImage;
import com.briroto.android.core.GCommon;

/**
 * The image cache: stores and extracts images by key.
 */
public interface GImageCache extends GCommon
{
    boolean cache(GImage image, String url);
    boolean extract(GImage image, String url);
    boolean remove(String url);
}
