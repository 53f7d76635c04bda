/*
 * Declares lookup by key and an Enumeration of the keys, with no way to add or remove entries.
 */
package com.briroto.android.core;

import java.util.Enumeration;

/**
 * Read view of a key to value map.
 */
public interface GMap<K, V> extends GCommon
{
    public V get(Object key);
    public Enumeration<K> keys();
}
