/*
 * Presents an Iterator as an Enumeration by passing each call straight through, so it shares the
 * iterator's position and its exceptions.
 */
package com.briroto.android.hal;

import java.util.Enumeration;
import java.util.Iterator;

class EnumerationAdapter<T> implements Enumeration<T>
{
    public EnumerationAdapter(Iterator<T> iterator)
    {
        _delegate = iterator;
    }

    @Override
    public boolean hasMoreElements()
    {
        return _delegate.hasNext();
    }

    @Override
    public T nextElement()
    {
        return _delegate.next();
    }

    private Iterator<T> _delegate;
}
