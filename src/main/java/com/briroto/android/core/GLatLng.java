/*
 * Declares a point in degrees with int E6 forms, and hasLocation to tell whether a position is set
 * at all.
 */
package com.briroto.android.core;

/**
 * Geographic point in degrees.
 */
public interface GLatLng extends GCommon
{
    public boolean hasLocation();
    public double getLatitude();
    public double getLongitude();
    public int getLatitudeE6();
    public int getLongitudeE6();
}
