/*
 * Declares its own encode and decode pair, shaped like GPersistable's, plus isEqual, while
 * extending only GCommon.
 */
package com.briroto.android.core;

/**
 * Persistable object that can be compared with another by value.
 */
public interface GComparable extends GCommon
{
    public void decode(GPrimitive prim);
    public void encode(GPrimitive prim, int flags);
    public boolean isEqual(GCommon other);
}
