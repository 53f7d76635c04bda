/*
 * Declares an in-memory store of GCommon objects keyed by a string id, with cache, extract, remove
 * and a low-memory hook.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

/**
 * An in-memory cache of objects by key.
 */
public interface GMemoryCache extends GCommon
{
    void cache(String id, GCommon object);
    GCommon extract(String id);
    void remove(String id);
    void onLowMemory();
}
