package com.briroto.android.hal;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * Presents an Iterator as an Enumeration; nextElement throws whatever the iterator's next throws
 * once it runs out.
 */
class EnumerationAdapter<T> implements Enumeration<T>
{
    public EnumerationAdapter(Iterator<T> iterator)
    {
        _delgate = iterator;
    }

    @Override
    public boolean hasMoreElements()
    {
        return _delgate.hasNext();
    }

    @Override
    public T nextElement()
    {
        return _delgate.next();
    }

    private Iterator<T> _delgate;
}
