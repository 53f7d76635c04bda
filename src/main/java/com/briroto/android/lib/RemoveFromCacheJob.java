/*
 * Queued job carrying one URL; when processed, it deletes that URL's index entry and cached file.
 */
package com.briroto.android.lib;

class RemoveFromCacheJob extends CacheJob
{
    public RemoveFromCacheJob(ImageCache owner, ImageCache cache, String url)
    {
        _owner = owner;
        _cache = cache;
        _url = url;
    }

    @Override
    public void onProcess()
    {
        _cache.removeFromCache(_url);
    }

    final ImageCache _owner;
    private ImageCache _cache;
    private String _url;
}
