/*
 * Queued job that writes the image cache's in-memory index to disk once processed.
 */
package com.briroto.android.lib;

class SaveIndexJob extends CacheJob
{
    public SaveIndexJob(ImageCache owner, ImageCache cache)
    {
        _owner = owner;
        _cache = cache;
    }

    @Override
    public void onProcess()
    {
        _cache.saveIndex();
    }

    final ImageCache _owner;
    private ImageCache _cache;
}
