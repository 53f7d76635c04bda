/*
 * Describes a circular region by centre, radius, accuracy and id, and carries public tracking
 * fields for other code to update. isEqual compares regions by id alone. encode and decode store
 * the four numbers under short keys, and the id is written only when non-empty. The tracking
 * fields start at sentinels: earliest time, best distance and best accuracy at their type's
 * maximum, so any real reading is smaller, and both flags false.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.core.GRegion;
import com.briroto.android.hal.Helpers;

class RegionImpl implements GRegion
{
    public static final int SAMPLE_COUNT = 8;

    /**
     * Holds SAMPLE_COUNT values, all zeroed by the constructor and not otherwise touched in this
     * class.
     */
    public long samples[] = new long[SAMPLE_COUNT];
    public long earliestTime;
    public float bestDistance;
    public float bestAccuracy;
    public boolean wasInside;
    public boolean wasEntered;

    public RegionImpl(double latitude, double longitude, double radius, double accuracy, String id)
    {
        _latitude = latitude;
        _longitude = longitude;
        _radius = radius;
        _accuracy = accuracy;
        _id = id;
        earliestTime = Long.MAX_VALUE;
        bestDistance = Float.MAX_VALUE;
        bestAccuracy = Float.MAX_VALUE;
        wasInside = false;
        wasEntered = false;
        for (int ii=0; ii<SAMPLE_COUNT; ++ii) {
            samples[ii] = 0;
        }
    }

    @Override
    public boolean hasLocation()
    {
        return Location.isValid(_latitude, _longitude);
    }

    @Override
    public double getLatitude()
    {
        return _latitude;
    }

    @Override
    public double getLongitude()
    {
        return _longitude;
    }

    @Override
    public int getLatitudeE6()
    {
        // The cast truncates toward zero: 1.5 gives 1500000 and -0.0000015 gives -1, not -2.
        return (int) (_latitude * 1E06);
    }

    @Override
    public int getLongitudeE6()
    {
        return (int) (_longitude * 1E06);
    }

    @Override
    public double getRadius()
    {
        return _radius;
    }

    @Override
    public double getAccuracy()
    {
        return _accuracy;
    }

    @Override
    public String getId()
    {
        return _id;
    }

    @Override
    public boolean isEqual(GCommon obj)
    {
        // The cast has no type check, so an argument that is not a RegionImpl throws
        // ClassCastException, while null gives false. Two regions with the same id are equal even
        // when their centres differ.
        RegionImpl obj_region = (RegionImpl) obj;
        return (null != obj_region) && Helpers.safeEquals(_id, obj_region._id);
    }

    @Override
    public void encode(GPrimitive prim, int namespace)
    {
        prim.put(Helpers.staticString("lat"), _latitude);
        prim.put(Helpers.staticString("lng"), _longitude);
        prim.put(Helpers.staticString("rds"), _radius);
        prim.put(Helpers.staticString("acc"), _accuracy);
        // An empty id is left out. decode then reads the id back through getString on an absent
        // key.
        if (!Helpers.isEmpty(_id)) {
            prim.put(Helpers.staticString("id"), _id);
        }
    }

    @Override
    public void decode(GPrimitive prim)
    {
        // decode replaces only the five stored values and leaves the tracking fields as they were.
        _latitude = prim.getDouble(Helpers.staticString("lat"));
        _longitude = prim.getDouble(Helpers.staticString("lng"));
        _radius = prim.getDouble(Helpers.staticString("rds"));
        _accuracy = prim.getDouble(Helpers.staticString("acc"));
        _id = prim.getString(Helpers.staticString("id"));
    }

    private double _latitude;
    private double _longitude;
    private double _radius;
    private double _accuracy;
    private String _id;
}
