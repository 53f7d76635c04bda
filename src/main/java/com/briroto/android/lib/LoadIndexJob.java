/*
 * Queued job that loads the image cache's on-disk index when the job queue processes it.
 */
package com.briroto.android.lib;

class LoadIndexJob extends CacheJob
{
    public LoadIndexJob(ImageCache owner, ImageCache cache)
    {
        _owner = owner;
        _cache = cache;
    }

    @Override
    public void onProcess()
    {
        _cache.loadIndex();
    }

    final ImageCache _owner;
    private ImageCache _cache;
}
