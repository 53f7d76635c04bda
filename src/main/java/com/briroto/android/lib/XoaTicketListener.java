/*
 * Forwards proximity-tracker arrival callbacks to XoaManager.notifyTicketArrived, which runs the
 * same arrival handling as a region entry.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GTicket;

class XoaTicketListener implements TicketArrivalListener
{
    public XoaTicketListener(XoaManager xoam) {
        _xoam = xoam;
    }
    
    @Override
    public void ticketArrived(GTicket ticket)
    {
        _xoam.notifyTicketArrived(ticket);
    }
    
    private XoaManager _xoam;
}
