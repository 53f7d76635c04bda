/*
 * Declares a circle in GLatLng degrees with a radius, an accuracy and an id.
 * CoreFactory.createRegion accepts a null id. Encode, decode and isEqual have the same shape as in
 * GComparable, although the type does not extend it.
 */
package com.briroto.android.core;

/**
 * Circular region around a point, with an optional id.
 */
public interface GRegion extends GLatLng
{
    public double getRadius();
    public double getAccuracy();
    public String getId();
    public boolean isEqual(GCommon other);
    public void encode(GPrimitive prim, int flags);
    public void decode(GPrimitive prim);
}
