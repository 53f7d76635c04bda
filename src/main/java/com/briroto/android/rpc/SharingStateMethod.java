/*
 * Reports the sharing state from provider to consumer. On the provider, call scans the history
 * tickets for the latest expire time. It sends whether sharing is on, the current time and, if a
 * ticket was chosen, that expire time. On the consumer, handle passes the received arguments
 * unchanged to the event sink as a sharing message.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;

/* package */ class SharingStateMethod implements GRpcMethod
{
    /**
     * Static so other code can refer to this method's name without an instance; getName delegates
     * here.
     */
    public static String name()
    {
        return Helpers.staticString("sharing_state");
    }

    @Override
    public String getName()
    {
        return SharingStateMethod.name();
    }

    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> parameters)
    {
        // Pull the briroto out of the array
        GBrirotoPrivate briroto = RpcMessages.providerUnpackBriroto(parameters);

        // Find the leading active ticket with the latest expire time
        GTicket latestTicket = null;
        long expireTime = 0;
        GArray<GTicket> tickets = briroto.getHistoryManager().getTickets();
        int count = tickets.length();
        GTicket currentTicket;
        long currentExpire;
        for (int i = 0; i < count; ++i) {
            currentTicket = tickets.at(i);
            // The scan stops at the first inactive ticket, so only the leading run of active
            // tickets is checked. For active, active, inactive, active, only the first two are
            // examined.
            if (!currentTicket.isActive()) {
                break;
            }
            currentExpire = currentTicket.getExpireTime();
            // The strict comparison keeps the earlier ticket on ties. A ticket whose expire time
            // is 0 or less is never chosen.
            if (expireTime < currentExpire) {
                expireTime = currentExpire;
                latestTicket = currentTicket;
            }
        }

        // Build the RPC message
        GPrimitive body = RpcMessages.createMessage(getName());
        GPrimitive arguments = CoreFactory.createPrimitive(2);
        arguments.put(Helpers.staticString("sharing"), briroto.isSharing());
        arguments.put(Helpers.staticString("current_time"), briroto.getTime());
        // When no ticket was chosen, expire_time is left out rather than sent as 0.
        if (null != latestTicket) {
            arguments.put(Helpers.staticString("expire_time"), expireTime);
        }
        body.put(Helpers.staticString("arguments"), arguments);

        // Send off the message
        gateway.sendData(connection, body);
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> parameters)
    {
        // Get the event sink to notify if an event occurs while parsing
        GEventSink listener = RpcMessages.consumerUnpackSink(parameters);

        // Extract arguments
        GPrimitive arguments = message.get(Helpers.staticString("arguments"));
        if (null != arguments) {
            // Fire event to listeners
            listener.eventsOccurred(null, RpcEvents.LISTENER_CONSUMER, RpcEvents.CONSUMER_MESSAGE_SHARING, arguments);
        }
    }
}
