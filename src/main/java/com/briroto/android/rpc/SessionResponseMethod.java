/*
 * Carries the answer to session negotiation. call builds the message from a parameter array: index
 * 1 is the result, optional index 2 a version and index 3 a reason, and absent entries are left
 * out. On the consumer, handle treats an ok result as success. It upgrades the connection to the
 * consumer's own protocol version, sends session_init with the connection's brand, then reports
 * the connection as established to the event sink. A failure raises an event only when its reason
 * is VERSION_NOT_SUPPORTED.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventSink;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/* package */ class SessionResponseMethod implements GRpcMethod
{
    @Override
    public String getName()
    {
        return Helpers.staticString("session_response");
    }

    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> parameters)
    {
        // Pull out arguments from array
        String result = (String)parameters.at(1);
        // Index 0 is not read here; the provider puts its briroto object there. The length checks
        // let callers leave out trailing entries, as the ok reply does.
        String version = parameters.length() > 2 ? (String)parameters.at(2) : null;
        String reason = parameters.length() > 3 ? (String)parameters.at(3) : null;

        // Build message's arguments
        GPrimitive message = RpcMessages.createMessage(getName());
        GPrimitive arguments = CoreFactory.createPrimitive(2);
        arguments.put(Helpers.staticString("result"), result);
        if (null != version) {
            arguments.put(Helpers.staticString("version"), version);
        }
        if (null != reason) {
            arguments.put(Helpers.staticString("reason"), reason);
        }
        message.put(Helpers.staticString("arguments"), arguments);

        // Send message
        gateway.sendData(connection, message);
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> parameters)
    {
        // Get the event sink to notify if an event occurs while parsing
        GEventSink listener = RpcMessages.consumerUnpackSink(parameters);

        // Extract arguments
        GPrimitive arguments = message.get(Helpers.staticString("arguments"));
        if (null != arguments) {
            // Check for successful negotiation
            String result = arguments.getString(Helpers.staticString("result"));
            // A missing result is handled the same as a failure.
            if (null != result && result.equals("ok")) {
                // Update to highest protocol possible
                GRpcProtocol protocol = connection.getProtocol();
                protocol.upgrade(RpcConstants.CONSUMER_PROTOCOL_VERSION_DOUBLE());

                // Send start-up sequence
                sendSessionInit(gateway, connection);

                // Notify negotiation was successful
                listener.eventsOccurred(null, RpcEvents.LISTENER_CONNECTION, RpcEvents.CONNECTION_ESTABLISHED, null);
            }
            else {
                // Check for specific failures
                String reason = arguments.getString(Helpers.staticString("reason"));
                // Failures with no reason, or with any reason other than VERSION_NOT_SUPPORTED,
                // produce no event.
                if (null != reason) {
                    // Send an error message to listener
                    if (reason.equals(RpcConstants.VERSION_NOT_SUPPORTED())) {
                        listener.eventsOccurred(null, RpcEvents.LISTENER_CONSUMER, RpcEvents.CONSUMER_ERROR_PROVIDER_TOO_OLD, null);
                    }
                }
            }
        }
    }

    private static void sendSessionInit(GMessageGateway gateway, GConnection connection)
    {
        // The brand is the only parameter; SessionInitMethod.call reads it from index 0 and the
        // provider's handler stores it on its connection.
        GArray<Object> parameters = RpcMessages.packParameters(connection.getBrand());
        GRpcMethod constructedMethod = new SessionInitMethod();
        constructedMethod.call(gateway, connection, parameters);
    }
}
