/*
 * Adds only getLast to GArray, so the list stays read-only.
 */
package com.briroto.android.core;

/**
 * Ordered list of SDK objects, such as the points of a track.
 */
public interface GList<T> extends GArray<T>
{
    public T getLast();
}
