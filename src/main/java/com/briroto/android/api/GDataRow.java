package com.briroto.android.api;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

/**
 * GDataRow class is holder for event property.
 */
public interface GDataRow extends GCommon {
    /**
     * Returns the partner ID of the data row.
     * @return the partner ID of the data row
     */
    public long getPartnerId();

    /**
     * Returns the time when row was created.
     * @return the time when row was created
     */
    public long getTime();

    /**
     * Returns the name of the property.
     * @return the name of the property
     */
    public String getName();

    /**
     * Returns the value of the property.
     * @return the value of the property
     */
    public GPrimitive getValue();
} /* end GDataRow */
