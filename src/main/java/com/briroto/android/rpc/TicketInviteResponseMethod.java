package com.briroto.android.rpc;

import com.briroto.android.api.GEventSink;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;

/* package */ class TicketInviteResponseMethod extends RequestInviteResponseMethod
{
    @Override
    public String getName()
    {
        return Helpers.staticString("ticket_invite_response");
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> parameters)
    {
        // Pull the briroto out of the array so we can fire it out event output
        GBrirotoPrivate briroto = RpcMessages.providerUnpackBriroto(parameters);

        // Get the event sink to notify if an event occurs while parsing
        GEventSink listener = RpcMessages.providerUnpackSink(parameters);

        // Extract arguments
        GPrimitive arguments = message.get(Helpers.staticString("arguments"));
        // A missing code drops the message silently, while a missing action is answered with an
        // error below.
        if ((null == arguments) || (null == arguments.getString(Helpers.staticString("code")))) {
            // If no arguments or no code, exit
            return;
        }

        // Check for action or accepted fields
        if (!arguments.hasKey(Helpers.staticString("action")) && !arguments.hasKey(Helpers.staticString("accepted"))) {
            GPrimitive error = CoreFactory.createPrimitive(RpcErrors.INVALID_ACTION());
            GRpcProtocol protocol = connection.getProtocol();
            GArray<Object> request = RpcMessages.packParameters(getName(), error, null);
            protocol.call(gateway, connection, ErrorResponseMethod.name(), request);
            return;
        }

        // Determine if the user accepted or not
        boolean accepted = false;
        // "action" wins over "accepted"; any action other than the exact string "accepted" counts
        // as declined.
        String action = arguments.getString(Helpers.staticString("action"));
        if (null != action) {
            accepted = action.equals("accepted");
        }
        else if (arguments.hasKey(Helpers.staticString("accepted"))) {
            accepted = arguments.getBool(Helpers.staticString("accepted"));
        }
        // The boolean is written back so listeners always find "accepted" set, whichever field the
        // sender used.
        arguments.put(Helpers.staticString("accepted"), accepted);

        // Notify and pass in arguments
        listener.eventsOccurred(briroto, RpcEvents.LISTENER_PROVIDER, RpcEvents.PROVIDER_MESSAGE_TICKET_RESPONSE, arguments);
    }
}
