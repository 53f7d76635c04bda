/*
 * Declares the encode and decode pair into a GPrimitive; flags is taken by encode only.
 */
package com.briroto.android.core;

/**
 * Object that can be written to and read back from a primitive dictionary.
 */
public interface GPersistable extends GCommon
{
    public void decode(GPrimitive prim);
    public void encode(GPrimitive prim, int flags);
}
