/*
 * Sends and serves "expire_ticket" requests. call sends an optional ticket id under "arguments";
 * without an id the message carries no arguments at all. handle, on the provider side, finds the
 * target ticket through the history manager, by "id" or otherwise by "code". A failed lookup is
 * answered with an error_response naming this method. Otherwise it expires that one ticket or,
 * when no arguments came, the run of active tickets at the head of the history list.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GHistoryManager;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;

/* package */ class ExpireTicketMethod implements GRpcMethod
{
    // GRpcMethod members
    @Override
    public String getName()
    {
        return Helpers.staticString("expire_ticket");
    }

    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> parameters)
    {
        // Null or empty parameters leave value null, which sends a bare message that the receiver
        // treats as "expire all".
        String value = null;

        if (parameters != null && parameters.length() > 0)
        {
            value = (String) parameters.at(0);
        }

        GPrimitive msg = RpcMessages.createMessage(getName());
        if (value != null)
        {
            GPrimitive params = CoreFactory.createPrimitive(2);
            params.put(Helpers.staticString("id"), value);
            msg.put(Helpers.staticString("arguments"), params);
        }

        gateway.sendData(connection, msg);
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> context)
    {
        GTicket ticket = null;
        String value;

        GBrirotoPrivate briroto = RpcMessages.providerUnpackBriroto(context);
        GHistoryManager hmgr = briroto.getHistoryManager();

        // A null parms means the caller named no ticket, so ticket stays null and the last branch
        // below expires all active tickets.
        GPrimitive parms = message.get(Helpers.staticString("arguments"));
        if (parms != null)
        {
            // "id" takes precedence; "code" is read only when "id" is absent.
            value = parms.getString(Helpers.staticString("id"));
            if (value != null)
            {
                ticket = hmgr.findTicketByTicketId(value);
                if (ticket == null)
                {
                    GPrimitive error = CoreFactory.createPrimitive(RpcErrors.TICKET_ID_NOT_FOUND());
                    // The error response parameters follow ErrorResponseMethod's positional order:
                    // this method's name, the error code, then the id that failed lookup.
                    connection.getProtocol().call(gateway, connection, ErrorResponseMethod.name(), RpcMessages.packParameters(getName(), error, value));
                    return;
                }
            }
            else
            {
                value = parms.getString(Helpers.staticString("code"));
                if (value == null)
                {
                    GPrimitive error = CoreFactory.createPrimitive(RpcErrors.CODE_OR_ID_REQUIRED());
                    // There is no input to echo back here, so the third parameter is null.
                    connection.getProtocol().call(gateway, connection, ErrorResponseMethod.name(), RpcMessages.packParameters(getName(), error, null));
                    return;
                }

                ticket = hmgr.findTicketByInviteCode(value);
                if (ticket == null)
                {
                    GPrimitive error = CoreFactory.createPrimitive(RpcErrors.INVITE_CODE_NOT_FOUND());
                    connection.getProtocol().call(gateway, connection, ErrorResponseMethod.name(), RpcMessages.packParameters(getName(), error, value));
                    return;
                }
            }
        }

        // Reached only with a resolved ticket or with no "arguments" at all, because every failed
        // lookup returned above.
        if (ticket != null)
        {
            expireTicket(briroto, ticket);
        }
        else
        {
            expireAllTickets(briroto);
        }
    }

    public static void expireTicket(GBrirotoPrivate briroto, GTicket ticket)
    {
        // Expire the ticket
        ticket.expire();
    }

    /**
     * Stops at the first inactive ticket, so only the leading active run of getTickets() is
     * expired. For example, states [active, active, inactive, active] expire the first two tickets
     * only.
     */
    public static void expireAllTickets(GBrirotoPrivate briroto)
    {
        // Expire tickets until the first inactive one
        GArray<GTicket> tickets = briroto.getHistoryManager().getTickets();
        int count = tickets.length();
        for (int i = 0; i < count; ++i)
        {
            GTicket ticket = tickets.at(i);
            if(!ticket.isActive())
            {
                break;
            }
            ticket.expire();
        }
    }
}
