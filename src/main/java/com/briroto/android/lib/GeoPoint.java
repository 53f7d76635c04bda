/*
 * A latitude/longitude pair, either NaN for "no location" or given values. Equality and hashing
 * use coordinates scaled to millionths of a degree.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GLatLng;

class GeoPoint implements GLatLng
{
    //ctors
    public GeoPoint()
    {
        // NaN marks the point as unset; hasLocation defers to Location.isValid for the check.
        _latitude = Double.NaN;
        _longitude = Double.NaN;
    }

    public GeoPoint(double latitude, double longitude)
    {
        _latitude = latitude;
        _longitude = longitude;
    }

    //GLatLng
    public boolean hasLocation()
    {
        return Location.isValid(_latitude, _longitude);
    }

    public double getLatitude()
    {
        return _latitude;
    }

    public double getLongitude()
    {
        return _longitude;
    }

    public int getLatitudeE6()
    {
        // The cast truncates toward zero, e.g. 37.7749295 * 1E6 = 37774929.5 gives 37774929.
        return (int)(_latitude * 1E6);
    }

    public int getLongitudeE6()
    {
        return (int)(_longitude * 1E6);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof GeoPoint))
            return false;
        GeoPoint ll = (GeoPoint)obj;
        // Compares the truncated E6 values, so two points that differ by less than a millionth of
        // a degree can compare equal.
        return (ll != null &&
            ll.getLatitudeE6() == this.getLatitudeE6() &&
            ll.getLongitudeE6() == this.getLongitudeE6());
    }

    @Override
    public int hashCode()
    {
        // Hashes the same E6 values that equals compares, which keeps hashCode consistent with
        // equals.
        HashCodeBuilder builder = new HashCodeBuilder();
        builder.append(this.getLatitudeE6());
        builder.append(this.getLongitudeE6());
        return builder.getHashCode();
    }

    //public vars
    public double _latitude;
    public double _longitude;
}
