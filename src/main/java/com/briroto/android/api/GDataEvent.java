package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

/**
 * GDataEvent class contains event properties and ticket where event source was created.
 */
public interface GDataEvent extends GCommon {
    /**
     * Returns the ticket to which the data belongs.
     * @return the ticket to which the data belongs, null if not exists
     */
    public GTicket getTicket();

    /**
     * Returns the array of new property rows.
     * @return the array of new property rows
     */
    public GArray<GDataRow> getProperties();
} /* end GDataEvent */
