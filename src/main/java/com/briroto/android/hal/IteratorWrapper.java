/*
 * Forwards hasNext and next to the wrapped iterator; remove does nothing, so elements cannot be
 * removed through this wrapper.
 */
package com.briroto.android.hal;

import java.util.Iterator;

class IteratorWrapper<T> implements Iterator<T>
{
    public IteratorWrapper(Iterator<T> iterator)
    {
        _delegate = iterator;
    }

    @Override
    public boolean hasNext()
    {
        return _delegate.hasNext();
    }

    @Override
    public T next()
    {
        return _delegate.next();
    }

    @Override
    public void remove()
    {
    }

    private Iterator<T> _delegate;
}
