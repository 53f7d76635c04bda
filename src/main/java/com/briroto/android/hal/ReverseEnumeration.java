/*
 * Enumerates a list backward by calling previous() on the given ListIterator. The caller has to
 * start the iterator at the end, for example listIterator(size()); started at index 0 it yields
 * nothing.
 */
package com.briroto.android.hal;

import java.util.Enumeration;
import java.util.ListIterator;

/**
 * Provides a reverse enumeration, backward iteration of a list.
 */
class ReverseEnumeration<T> implements Enumeration<T>
{
    private ListIterator<T> iterator;

    public ReverseEnumeration(ListIterator<T> iterator) {
        this.iterator = iterator;
    }

    @Override
    public boolean hasMoreElements() {
        return iterator.hasPrevious();
    }

    @Override
    public T nextElement() {
        return iterator.previous();
    }
}
