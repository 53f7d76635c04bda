/*
 * Internal side of an ETA trigger that links it to a ticket, whose ID getEtaTicketId reads back.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEtaTrigger;
import com.briroto.android.api.GTicket;

public interface GEtaTriggerPrivate extends GEtaTrigger
{
    public String getEtaTicketId();
    public void setEtaTicket(GTicket etaTicket);
}
