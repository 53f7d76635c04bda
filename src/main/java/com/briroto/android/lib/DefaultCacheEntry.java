/*
 * Concrete CacheEntry with no added state, created by LruMemoryCache for new entries.
 */
package com.briroto.android.lib;

class DefaultCacheEntry extends CacheEntry
{
    public DefaultCacheEntry()
    {
    }
}
