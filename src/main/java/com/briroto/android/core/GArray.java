/*
 * Declares a read-only sequence with indexed access through at and length, plus Enumeration and
 * Iterator views, so both iteration styles work on it.
 */
package com.briroto.android.core;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * Read-only indexed array of SDK objects; for-each loops run over it.
 */
public interface GArray<T> extends GCommon, Iterable<T>
{
    public T at(int index);
    public int length();
    public Enumeration<T> elements();
    public Iterator<T> iterator();
    public GArray<T> clone();
}
