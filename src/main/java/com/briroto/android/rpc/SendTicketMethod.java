package com.briroto.android.rpc;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GSocialManagerPrivate;
import com.briroto.android.lib.GTicketPrivate;
import com.briroto.android.lib.LibFactory;

/* package */ class SendTicketMethod implements GRpcMethod
{
    /**
     * The name is the wire identifier; it must match on both ends of the connection or the message
     * will not be routed to this method.
     */
    @Override
    public String getName()
    {
        return Helpers.staticString("send_ticket");
    }

    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> parameters)
    {
        // Pull the ticket out of the array
        GTicket ticket = (GTicket)parameters.at(0);

        // Build the RPC message
        GPrimitive message = RpcMessages.createMessage(getName());
        // The ticket is serialized into its own primitive and nested under "body", not merged into
        // the top-level message.
        GPrimitive body = CoreFactory.createPrimitive(2);
        TicketSerializer.putTicket(ticket, body);
        message.put(Helpers.staticString("body"), body);

        // Send off the message
        gateway.sendData(connection, message);
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> parameters)
    {
        // Create ticket object that we're going to parse data into
        GBrirotoPrivate briroto = RpcMessages.providerUnpackBriroto(parameters);
        GSocialManagerPrivate socialManager = (GSocialManagerPrivate)briroto.getSocialManager();

        // Extract ticket argument
        GPrimitive body = message.get(Helpers.staticString("body"));
        if (null == body) {
            GPrimitive error = CoreFactory.createPrimitive(RpcErrors.INVALID_BODY());
            GRpcProtocol protocol = connection.getProtocol();
            GArray<Object> request = RpcMessages.packParameters(getName(), error, null);
            protocol.call(gateway, connection, ErrorResponseMethod.name(), request);
            return;
        }

        // Attempt to validate and parse the ticket
        GTicketPrivate ticket = LibFactory.createTicket(false);
        // A non-null result is the error string, sent back unchanged as the response; null means
        // the ticket parsed.
        String error = TicketSerializer.validateAndParseTicket(ticket, body, briroto);
        if (null != error) {
            // Validation failed, send an error response back
            GPrimitive response = CoreFactory.createPrimitive(error);
            GRpcProtocol protocol = connection.getProtocol();
            GArray<Object> request = RpcMessages.packParameters(getName(), response, null);
            protocol.call(gateway, connection, ErrorResponseMethod.name(), request);
            return;

        }

        // Store away all of the invites, we're just going to clear them out here and resubmit
        // so that we can remap them over to the correct brand and skip some based on social authentication state.
        GArray<GInvite> invites = ticket.getInvites().clone();
        ticket.removeAllInvites();

        // Get the number of invites
        int inviteCount = invites.length();
        // With no invites the ticket is never sent at all, not even as an empty ticket.
        if (0 == inviteCount) {
            return;
        }

        // Now, look through all invites and process them
        String brand = connection.getBrand();
        GInvite invite;
        for (int j = 0; j < inviteCount; ++j) {
            // Grab the invite and check the social authentication state of its type
            invite = invites.at(j);
            // Invites whose type reports authenticated state 2 are dropped; every other invite is
            // re-added.
            if (2 != socialManager.getAuthenticated(invite.getType())) {
                // See if we have a brand to map this to
                if (null != brand) {
                    // A null connection brand leaves the invite's own brand as parsed.
                    invite.setBrand(brand);
                }

                // Add the invite to the destination ticket
                ticket.addInvite(invite);
            }
        }

        // Send off ticket
        briroto.sendTicket(ticket);
    }
}
