/*
 * Adapts java.util.Vector to the SDK's GArray interface; every method delegates to Vector, so
 * Vector's synchronized access applies.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GArray;

import java.util.Vector;

/**
 * Vector that is also a GArray.
 */
public class GVector<T> extends Vector<T> implements GArray<T>
{
    public GVector()
    {
        super();
    }

    public GVector(int capacity)
    {
        super(capacity);
    }

    public GVector(GVector<? extends T> source)
    {
        super(source);
    }

    @Override
    public T at(int index)
    {
        return elementAt(index);
    }

    @Override
    public int length()
    {
        return size();
    }

    /**
     * Widens Vector's protected removeRange to public, so GArray callers can drop elements from
     * fromIndex up to, but not including, toIndex.
     */
    @Override
    public void removeRange(int fromIndex, int toIndex)
    {
        super.removeRange(fromIndex, toIndex);
    }

    @SuppressWarnings("unchecked")
    @Override
    public GVector<T> clone()
    {
        return (GVector<T>) super.clone();
    }
}
