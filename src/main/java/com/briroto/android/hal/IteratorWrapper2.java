/*
 * Passes hasNext() and next() through to the wrapped iterator while remove() does nothing, so
 * callers cannot change the underlying collection through it.
 */
package com.briroto.android.hal;

import java.util.Iterator;

/**
 * Wraps an iterator so that elements cannot be removed through it.
 */
class IteratorWrapper2<T> implements Iterator<T>
{
    private Iterator<T> iterator;

    public IteratorWrapper2(Iterator<T> iterator) {
        this.iterator = iterator;
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public T next() {
        return iterator.next();
    }

    @Override
    public void remove() {
        // Removal is ignored.
    }
}
