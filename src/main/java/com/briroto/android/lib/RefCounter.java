/*
 * Counts how many times each object has been added, keyed in a GHashtable. A key is present only
 * while its count is above zero, because decrement removes it on reaching zero. keys therefore
 * lists exactly the objects still counted.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.hal.GHashtable;

import java.util.Enumeration;

class RefCounter<T> implements GCommon
{
    public RefCounter()
    {
        _counts = new GHashtable<T, Long>();
    }

    public void addAll(GArray<T> objects)
    {
        int length = objects.length();
        for (int ii=0;ii<length;++ii) {
            increment(objects.at(ii));
        }
    }

    public void removeAll(GArray<T> objects)
    {
        int length = objects.length();
        for (int ii=0;ii<length;++ii) {
            decrement(objects.at(ii));
        }
    }

    public void clear()
    {
        _counts.clear();
    }

    public int increment(T p)
    {
        Long l = _counts.get(p);
        // Example: the first increment of x stores 1 and the second stores 2. The long is cast to
        // int on return.
        l = ((l == null) ? 1 : (l + 1));
        _counts.put(p, l);
        return (int) (long) l;
    }

    public int decrement(T p)
    {
        Long l = _counts.get(p);
        // Decrementing an absent key returns -1 and changes nothing. Decrementing a count of 1
        // removes the key and returns 0.
        if (l == null) {
            return -1;
        } else {
            l = l - 1;
            if (l == 0) {
                _counts.remove(p);
            } else {
                _counts.put(p, l);
            }
        }
        return (int) (long) l;
    }

    public int count(T p)
    {
        Long l = _counts.get(p);
        return ((l == null) ? 0 : (int) (long) l);
    }

    public Enumeration<T> keys()
    {
        return _counts.keys();
    }

    private GHashtable<T, Long> _counts;
}
