/*
 * An event object pairing a ticket with a vector of data rows. getProperties returns that same
 * stored vector, typed as a GArray.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GDataEvent;
import com.briroto.android.api.GDataRow;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.GVector;

/*package*/ class DataRowEvent implements GDataEvent
{
    public DataRowEvent(GTicket ticket, GVector<GDataRow> properties)
    {
        this.ticket = ticket;
        this.properties = properties;
    }

    public GTicket getTicket()
    {
        return ticket;
    }

    public GArray<GDataRow> getProperties()
    {
        return properties;
    }

    private GTicket ticket;
    private GVector<GDataRow> properties;
}
