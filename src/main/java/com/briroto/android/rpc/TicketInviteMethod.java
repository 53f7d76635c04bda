/*
 * Adapts the inherited invite request flow to tickets. It supplies its own method name and event
 * type, and overrides the hooks the parent class calls to read and write the ticket's code.
 * Setting the code also sets the ticket's id to the same string.
 */
package com.briroto.android.rpc;

import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GTicketPrivate;

/* package */ class TicketInviteMethod extends RequestInviteMethod
{
    public static String name()
    {
        return Helpers.staticString("ticket_invite");
    }

    @Override
    public String getName()
    {
        return TicketInviteMethod.name();
    }

    @Override
    protected int getEventType()
    {
        return RpcEvents.CONSUMER_MESSAGE_TICKET_INVITE;
    }

    @Override
    protected String getTicketCode(GTicketPrivate ticket)
    {
        return ticket.getCode();
    }

    @Override
    protected void setInviteCode(GTicketPrivate ticket, String code)
    {
        // The code doubles as the ticket id
        ticket.setCode(code);
        ticket.setId(code);
    }
}
