package com.briroto.android.hal;

import java.util.Iterator;

/**
 * Passes hasNext and next through to the wrapped iterator.
 */
class IteratorWrapper<T> implements Iterator<T>
{
    public IteratorWrapper(Iterator<T> iterator)
    {
        _delgate = iterator;
    }

    @Override
    public boolean hasNext()
    {
        return _delgate.hasNext();
    }

    @Override
    public T next()
    {
        return _delgate.next();
    }

    @Override
    public void remove()
    {
    }

    private Iterator<T> _delgate;
}
