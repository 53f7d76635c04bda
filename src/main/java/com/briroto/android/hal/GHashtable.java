/*
 * A Hashtable that is also typed as a GMap, so its methods are synchronized and null keys or
 * values throw NullPointerException.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GMap;

import java.util.Hashtable;

/**
 * Hashtable that is also a GMap.
 */
public class GHashtable<K, V> extends Hashtable<K, V> implements GMap<K, V>
{
    public GHashtable()
    {
        super();
    }

    public GHashtable(int capacity)
    {
        super(capacity);
    }
}
