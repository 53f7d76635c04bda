/*
 * Declares a mutable JSON tree holding one value of a given type code. Arrays are read by index
 * and objects by key. Keyed put calls fill objects, while the unkeyed put and insert calls fill
 * arrays. Entries are removed by key, index or value, and clone and isEqual copy and compare whole
 * trees.
 */
package com.briroto.android.core;

import java.util.Enumeration;

/**
 * Dynamic JSON value. Type codes: 1 array, 2 object, 4 double, 8 long, 16 bool, 32 string,
 * 64 null.
 */
public interface GPrimitive extends GCommon
{
    /**
     * The codes are distinct powers of two from 1 to 64.
     */
    public int type();
    public int size();
    public boolean isLong();
    public boolean isObject();
    public boolean isString();
    public boolean isNull();
    public boolean isEqual(GPrimitive other);
    public GPrimitive clone();

    public GPrimitive get(int index);
    public GPrimitive get(String key);
    public boolean hasKey(String key);
    /**
     * BrirotoService walks these keys to scan every value of a notification action.
     */
    public Enumeration<String> getKeys();
    /**
     * Gives the elements as a GArray, so a for-each loop works on an array primitive.
     */
    public GArray<GPrimitive> getArray();

    public String getString();
    public String getString(String key);
    public String getString(int index);
    public long getLong();
    public long getLong(String key);
    public long getLong(int index);
    public double getDouble();
    public double getDouble(String key);
    public double getDouble(int index);
    public boolean getBool();
    public boolean getBool(String key);
    public boolean getBool(int index);

    public void set(boolean value);

    public void put(String key, GPrimitive value);
    public void put(String key, String value);
    public void put(String key, long value);
    public void put(String key, int value);
    public void put(String key, double value);
    public void put(String key, boolean value);
    public void putNull(String key);

    public void put(GPrimitive value);
    public void put(String value);
    public void put(long value);
    public void put(double value);
    public void put(boolean value);
    public void insert(int index, GPrimitive value);

    public void remove(String key);
    public void remove(int index);
    public void remove(GPrimitive value);
}
