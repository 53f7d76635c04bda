/*
 * Queued job that stores an image's drawable on disk under a URL; keep marks the entry as exempt
 * from pruning.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GImage;
import com.briroto.android.hal.GDrawablePrivate;

class SaveToCacheJob extends CacheJob
{
    public SaveToCacheJob(ImageCache owner, ImageCache cache, GImage image, String url, boolean keep)
    {
        _owner = owner;
        _cache = cache;
        _image = image;
        _url = url;
        _keep = keep;
    }

    @Override
    public void onProcess()
    {
        // The drawable is read at processing time, not when the job is queued.
        _cache.saveToCache(_url, (GDrawablePrivate)_image.getDrawable(), _keep);
    }

    final ImageCache _owner;
    private ImageCache _cache;
    private GImage _image;
    private String _url;
    private boolean _keep;
}
