/*
 * Extends GLatLng with optional fix values, where each has method tells whether the matching
 * getter's value is present. distanceTo accepts any GLatLng, including a GPlace or a GRegion.
 */
package com.briroto.android.core;

/**
 * A location fix: position plus the optional time, speed, bearing, altitude and accuracies.
 */
public interface GLocation extends GLatLng
{
    public boolean hasProvider();
    public boolean hasAltitude();
    public boolean hasBearing();
    public boolean hasSpeed();
    public boolean hasHAccuracy();
    public boolean hasVAccuracy();
    public boolean hasTime();
    public int getProvider();
    public float getAltitude();
    public float getBearing();
    public float getSpeed();
    public float getHAccuracy();
    public float getVAccuracy();
    public long getTime();
    public float distanceTo(GLatLng other);
    public GLocation clone();
}
