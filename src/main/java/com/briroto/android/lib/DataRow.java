/*
 * Holds one data entry: a time, a partner id, a name and a primitive value. All are set in the
 * constructor and returned by the getters.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GDataRow;
import com.briroto.android.core.GPrimitive;

/*package*/ class DataRow implements GDataRow
{
    public DataRow(long time, long partnerId, String name, GPrimitive value)
    {
        // Set the params.
        _time = time;
        this.partnerId = partnerId;
        _name = name;
        this.value = value;
    }

    @Override
    public long getTime()
    {
        return _time;
    }

    @Override
    public long getPartnerId()
    {
        return partnerId;
    }

    @Override
    public String getName()
    {
        return _name;
    }

    @Override
    public GPrimitive getValue()
    {
        return value;
    }

    /**
     * With no setters, these fields keep their constructor values for the object's whole life.
     */
    private long _time;
    private long partnerId;
    private String _name;
    private GPrimitive value;
}
