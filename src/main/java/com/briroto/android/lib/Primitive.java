/*
 * A tagged union: _type selects which value field means anything, and only array and object
 * instances own a container. Readers convert between scalar types instead of failing. The keyed
 * and indexed getters all go through get, so a wrong type, a missing key and a bad index end in
 * the same default. Writers do nothing when the receiver is not the matching container type, and
 * equality and cloning recurse through children.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The dynamic JSON value behind lib.json and all persistence. Type codes: 1 array, 2 object,
 * 4 double, 8 long, 16 bool, 32 string, 64 null. new Primitive(int) makes an empty value of that
 * type (new Primitive(2) is an object, not the number 2); new Primitive() is null.
 * Objects keep their keys in insertion order. A missing key or index reads as null, 0, 0.0 or
 * false; a null value reads as NaN from getDouble, so a NaN written as null reads back as NaN.
 */
public class Primitive implements GPrimitive
{
    /**
     * Holds one of the type codes. Any other int is kept as given and then behaves like a scalar
     * with no children.
     */
    private int _type;
    private long _long;
    private double _double;
    private boolean _bool;
    private String _string;
    /**
     * Non-null only for type 1, until set(boolean) clears it. Likewise, _object is non-null only
     * for type 2.
     */
    private GVector<GPrimitive> _array;
    private LinkedHashMap<String, GPrimitive> _object;

    public Primitive()
    {
        // Type 64, so getDouble on a fresh Primitive() gives NaN.
        this(64);
    }

    public Primitive(int type)
    {
        _type = type;
        if (1 == type)
        {
            _array = new GVector<GPrimitive>();
        }
        else if (2 == type)
        {
            _object = new LinkedHashMap<String, GPrimitive>();
        }
    }

    public Primitive(long value)
    {
        _type = 8;
        _long = value;
    }

    public Primitive(double value)
    {
        _type = 4;
        _double = value;
    }

    public Primitive(boolean value)
    {
        _type = 16;
        _bool = value;
    }

    public Primitive(String value)
    {
        _type = 32;
        _string = value;
    }

    //  Type and size.
    public int type()
    {
        return _type;
    }

    public int size()
    {
        if (1 == _type)
        {
            return _array.size();
        }
        if (2 == _type)
        {
            return _object.size();
        }
        // Scalars and null report 0, not 1.
        return 0;
    }

    public boolean isLong()
    {
        return 8 == _type;
    }

    public boolean isObject()
    {
        return 2 == _type;
    }

    public boolean isString()
    {
        return 32 == _type;
    }

    public boolean isNull()
    {
        return 64 == _type;
    }

    /**
     * Deep comparison: same type and same value, arrays element by element in order, objects by
     * key regardless of order. A long and a double are different values.
     */
    public boolean isEqual(GPrimitive other)
    {
        if (this == other)
        {
            return true;
        }
        // Checking the type first means each case below compares like with like, reading the other
        // side through its plain getter.
        if ((null == other) || (other.type() != _type))
        {
            return false;
        }
        switch (_type)
        {
            case 1:
            {
                int n = _array.size();
                // other.size() is meaningful here because other has the same type.
                if (n != other.size())
                {
                    return false;
                }
                for (int i = 0; i < n; ++i)
                {
                    if (!same(_array.elementAt(i), other.get(i)))
                    {
                        return false;
                    }
                }
                return true;
            }
            case 2:
            {
                if (_object.size() != other.size())
                {
                    return false;
                }
                for (Map.Entry<String, GPrimitive> e : _object.entrySet())
                {
                    // hasKey is needed because get returns null for a missing key and same treats
                    // that like a stored null. Without it, {"a":null} would equal {"b":null}.
                    if (!other.hasKey(e.getKey()) || !same(e.getValue(), other.get(e.getKey())))
                    {
                        return false;
                    }
                }
                return true;
            }
            case 4:
                // Double.compare makes NaN equal NaN and tells 0.0 from -0.0, unlike ==.
                return Double.compare(_double, other.getDouble()) == 0;
            case 8:
                return _long == other.getLong();
            case 16:
                return _bool == other.getBool();
            case 32:
                return Helpers.safeEquals(_string, other.getString());
            default:
                // Only type 64 or an unknown code lands here, and two such values are equal.
                return true;
        }
    }

    private static boolean same(GPrimitive a, GPrimitive b)
    {
        // A null reference and a null value are the same thing to JSON.
        boolean aNull = (null == a) || a.isNull();
        boolean bNull = (null == b) || b.isNull();
        if (aNull || bNull)
        {
            return aNull == bNull;
        }
        return a.isEqual(b);
    }

    /**
     * Deep copy.
     */
    public Primitive clone()
    {
        // The constructor builds the empty container for the type, which the loops below fill.
        // Scalar fields are copied whatever the type, and the String is shared because strings are
        // immutable.
        Primitive copy = new Primitive(_type);
        copy._long = _long;
        copy._double = _double;
        copy._bool = _bool;
        copy._string = _string;
        if (1 == _type)
        {
            for (GPrimitive item : _array)
            {
                // Null children stay null, so positions are preserved.
                copy._array.addElement((null == item) ? null : item.clone());
            }
        }
        else if (2 == _type)
        {
            for (Map.Entry<String, GPrimitive> e : _object.entrySet())
            {
                GPrimitive item = e.getValue();
                copy._object.put(e.getKey(), (null == item) ? null : item.clone());
            }
        }
        return copy;
    }

    //  Children.
    public GPrimitive get(int index)
    {
        // Checking the type first also keeps _array from being read while it is null.
        if ((1 != _type) || (index < 0) || (index >= _array.size()))
        {
            return null;
        }
        return _array.elementAt(index);
    }

    public GPrimitive get(String key)
    {
        if (2 != _type)
        {
            return null;
        }
        return _object.get(key);
    }

    public boolean hasKey(String key)
    {
        return (2 == _type) && _object.containsKey(key);
    }

    public Enumeration<String> getKeys()
    {
        if (2 != _type)
        {
            return Collections.emptyEnumeration();
        }
        // The keys are copied into a new list, so putting or removing keys during the enumeration
        // does not disturb it.
        return Collections.enumeration(new ArrayList<String>(_object.keySet()));
    }

    /**
     * The elements of an array (the live list), null for any other type.
     */
    public GArray<GPrimitive> getArray()
    {
        return _array;
    }

    //  Scalar values.
    public String getString()
    {
        return (32 == _type) ? _string : null;
    }

    public String getString(String key)
    {
        GPrimitive p = get(key);
        return (null == p) ? null : p.getString();
    }

    public String getString(int index)
    {
        GPrimitive p = get(index);
        return (null == p) ? null : p.getString();
    }

    public long getLong()
    {
        switch (_type)
        {
            case 4:
                // The cast truncates toward zero: 2.9 gives 2, -2.9 gives -2, and NaN gives 0.
                return (long) _double;
            case 8:
                return _long;
            case 16:
                return _bool ? 1 : 0;
            case 32:
                return Helpers.toLong(_string);
            default:
                return 0;
        }
    }

    public long getLong(String key)
    {
        GPrimitive p = get(key);
        // A missing key gives 0, the same as a stored null or an object value.
        return (null == p) ? 0 : p.getLong();
    }

    public long getLong(int index)
    {
        GPrimitive p = get(index);
        return (null == p) ? 0 : p.getLong();
    }

    public double getDouble()
    {
        switch (_type)
        {
            case 4:
                return _double;
            case 8:
                // Converting a long above 2^53 to double can lose precision.
                return _long;
            case 32:
                return Helpers.toDouble(_string);
            case 64:
                return Double.NaN;
            default:
                // Bool, array and object read as 0.0, unlike null, which reads as NaN.
                return 0.0;
        }
    }

    public double getDouble(String key)
    {
        GPrimitive p = get(key);
        // A missing key reads 0.0 while a present null reads NaN, so the two cases stay
        // distinguishable.
        return (null == p) ? 0.0 : p.getDouble();
    }

    public double getDouble(int index)
    {
        GPrimitive p = get(index);
        return (null == p) ? 0.0 : p.getDouble();
    }

    public boolean getBool()
    {
        switch (_type)
        {
            case 16:
                return _bool;
            case 8:
                // Any non-zero long is true. A string such as "true" or a double reads as false.
                return 0 != _long;
            default:
                return false;
        }
    }

    public boolean getBool(String key)
    {
        GPrimitive p = get(key);
        return (null != p) && p.getBool();
    }

    public boolean getBool(int index)
    {
        GPrimitive p = get(index);
        return (null != p) && p.getBool();
    }

    /**
     * Makes this a bool with the given value.
     */
    public void set(boolean value)
    {
        _type = 16;
        _bool = value;
        // Dropping the containers keeps the rule that only array and object instances hold one.
        _array = null;
        _object = null;
    }

    //  Object members; ignored unless this is an object.
    public void put(String key, GPrimitive value)
    {
        if (2 == _type)
        {
            // Putting an existing key replaces its value but keeps the key in its original
            // position, as LinkedHashMap keeps insertion order.
            _object.put(key, value);
        }
    }

    public void put(String key, String value)
    {
        put(key, new Primitive(value));
    }

    public void put(String key, long value)
    {
        put(key, new Primitive(value));
    }

    public void put(String key, int value)
    {
        // The cast picks the long constructor. Without it, new Primitive(value) would call
        // Primitive(int) and use value as a type code, so put(key, 2) would store an empty object.
        put(key, new Primitive((long) value));
    }

    public void put(String key, double value)
    {
        put(key, new Primitive(value));
    }

    public void put(String key, boolean value)
    {
        put(key, new Primitive(value));
    }

    public void putNull(String key)
    {
        // Stores an explicit null value, which hasKey reports and getDouble reads as NaN.
        put(key, new Primitive());
    }

    //  Array elements; ignored unless this is an array.
    public void put(GPrimitive value)
    {
        if (1 == _type)
        {
            _array.addElement(value);
        }
    }

    public void put(String value)
    {
        put(new Primitive(value));
    }

    public void put(long value)
    {
        put(new Primitive(value));
    }

    public void put(double value)
    {
        put(new Primitive(value));
    }

    public void put(boolean value)
    {
        put(new Primitive(value));
    }

    public void insert(int index, GPrimitive value)
    {
        if (1 == _type)
        {
            // The index is clamped: -5 inserts at the front, and 99 on a three-element array
            // appends at position 3.
            _array.insertElementAt(value, Math.max(0, Math.min(index, _array.size())));
        }
    }

    //  Removal.
    public void remove(String key)
    {
        if (2 == _type)
        {
            _object.remove(key);
        }
    }

    public void remove(int index)
    {
        // Out-of-range indexes are ignored rather than thrown.
        if ((1 == _type) && (index >= 0) && (index < _array.size()))
        {
            _array.removeElementAt(index);
        }
    }

    /**
     * Removes the given element (that very object) from an array.
     */
    public void remove(GPrimitive value)
    {
        if (1 == _type)
        {
            for (int i = 0; i < _array.size(); ++i)
            {
                // Compares by reference, not with isEqual, and stops at the first match, so an
                // equal but distinct element or a second occurrence stays.
                if (_array.elementAt(i) == value)
                {
                    _array.removeElementAt(i);
                    return;
                }
            }
        }
    }
}
