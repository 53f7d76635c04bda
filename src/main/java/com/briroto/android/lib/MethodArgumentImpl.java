/*
 * Holds a type code, name and value fixed by the constructor; with no setters, an instance never
 * changes after creation.
 */
package com.briroto.android.lib;

class MethodArgumentImpl implements GMethodArgument
{
    public MethodArgumentImpl(int type, String name, String value)
    {
        // Save
        _type = type;
        _name = name;
        _value = value;
    }

    public int getType()
    {
        return _type;
    }

    public String getName()
    {
        return _name;
    }

    public String getValue()
    {
        return _value;
    }

    private int _type;
    private String _name;
    private String _value;
}
