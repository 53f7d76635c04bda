/*
 * Adds mutators and GPrimitive decode and encode to GLocation; encode takes int flags and decode
 * takes none.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;

/**
 * Library-side location with mutators and persistence.
 */
public interface GLocationPrivate extends GLocation
{
    /**
     * Returns the bearing toward another GLatLng as a float.
     */
    float bearingTo(GLatLng other);
    void decode(GPrimitive dictionary);
    void encode(GPrimitive dictionary, int flags);
    void setAltitude(float altitude);
    void setBearing(float bearing);
    void setHAccuracy(float hAccuracy);
    void setLocation(double lat, double lng);
    void setSpeed(float speed);
    void setTime(long time);
}
