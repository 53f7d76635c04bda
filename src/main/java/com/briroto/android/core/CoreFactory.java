/*
 * Gives other packages one place to create core values without naming the lib and hal classes
 * behind them. Primitives and full locations are built with Primitive and Location directly; short
 * locations, regions and profiles go through LibFactory, and images through HalFactory. The class
 * holds no state and cannot be instantiated.
 */
package com.briroto.android.core;

import android.graphics.Bitmap;

import com.briroto.android.hal.HalFactory;
import com.briroto.android.lib.LibFactory;
import com.briroto.android.lib.Location;
import com.briroto.android.lib.Primitive;

/**
 * Creates the SDK's core values: primitives, strings, locations, regions, profiles and images.
 */
public final class CoreFactory
{
    /**
     * An empty primitive of the given type code (1 array, 2 object, ... 64 null), not the number.
     */
    public static GPrimitive createPrimitive(int type)
    {
        // Overload trap: createPrimitive(2) with an int argument picks this type overload and
        // yields an empty object. createPrimitive(2L) picks the long overload and yields the
        // number 2.
        return new Primitive(type);
    }

    public static GPrimitive createPrimitive(long value)
    {
        return new Primitive(value);
    }

    public static GPrimitive createPrimitive(double value)
    {
        return new Primitive(value);
    }

    public static GPrimitive createPrimitive(boolean value)
    {
        return new Primitive(value);
    }

    public static GPrimitive createPrimitive(String value)
    {
        return new Primitive(value);
    }

    /**
     * Marks a string constant; returns it unchanged.
     */
    public static String createString(String s)
    {
        return s;
    }

    public static StringBuilder createStringBuilder(int capacity)
    {
        return new StringBuilder(capacity);
    }

    /**
     * A position without time or any other value.
     */
    public static GLocation createLocation(double latitude, double longitude)
    {
        // Unlike the full overload, this goes through LibFactory and passes -1 as its first
        // argument, where the full form takes the time.
        return LibFactory.createLocation(-1, latitude, longitude);
    }

    public static GLocation createLocation(long time, double latitude, double longitude, float speed, float bearing, float altitude, float hAccuracy, float vAccuracy)
    {
        // Arguments pass straight through with latitude before longitude, the reverse of
        // SDKLocation's constructor order.
        return new Location(time, latitude, longitude, speed, bearing, altitude, hAccuracy, vAccuracy);
    }

    /**
     * id may be null.
     */
    public static GRegion createRegion(double latitude, double longitude, double radius, String id)
    {
        return LibFactory.createRegion(latitude, longitude, radius, id);
    }

    public static GLocationProfile createProfile(int profile, int mode, int source, int priority, double distance, int frequency)
    {
        return LibFactory.createProfile(profile, mode, source, priority, distance, frequency);
    }

    /**
     * An empty image, to be filled through GDrawablePrivate.setBuffer and decompress.
     */
    public static GDrawable createDrawable()
    {
        // The cast selects HalFactory's Bitmap overload for the null argument.
        return HalFactory.createDrawable((Bitmap) null);
    }

    public static GDrawable createDrawable(String path, int rotation)
    {
        return HalFactory.createDrawable(path, rotation);
    }

    /**
     * Private, so the class is used only through its static methods.
     */
    private CoreFactory()
    {
    }
}
