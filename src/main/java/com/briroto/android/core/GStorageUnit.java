/*
 * Declares one stored GPrimitive root: load reads it, save writes root, and remove deletes it.
 */
package com.briroto.android.core;

/**
 * A stored primitive that can be loaded, saved and removed.
 */
public interface GStorageUnit extends GCommon
{
    public GPrimitive load();
    public void save(GPrimitive root);
    public void remove();
}
