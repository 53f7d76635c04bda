package com.briroto.android.lib;

import com.briroto.android.api.GTicket;
import com.briroto.android.core.GCommon;

/**
 * Callback informed when a ticket is added.
 */
interface TicketCallback extends GCommon
{
    /**
     * This method will be called when a ticket is added.
     *
     * @param ticket the added ticket
     */
    public void onTicketAdded(GTicket ticket);
}
