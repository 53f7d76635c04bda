/*
 * Builds and reads "error_response" RPC messages. call takes positional parameters and packs the
 * non-null ones into an "arguments" map that it sends through the gateway: the name of the method
 * being answered, a primitive holding the error code, and optionally the rejected input. handle,
 * on the receiving side, pulls that "arguments" map back out and passes it unchanged to the
 * consumer event sink as an error-response event.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventSink;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/* package */ class ErrorResponseMethod
        implements GRpcMethod
{
    /**
     * Static so that other methods can name this method when they call it through a connection's
     * protocol, without holding an instance.
     */
    public static String name()
    {
        return Helpers.staticString("error_response");
    }

    // GRpcMethod members
    @Override
    public String getName()
    {
        return name();
    }

    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> parameters)
    {
        // Parameters are positional: index 0 is the method being answered and index 1 the error
        // code primitive. A count of 2 leaves invalid_input null, so that key is left out of the
        // message.
        int parm_count = parameters.length();
        String response_to = (String) parameters.at(0);
        String error_code = ((GPrimitive) parameters.at(1)).getString();
        String invalid_input = (parm_count > 2) ? (String) parameters.at(2) : null;

        GPrimitive msg = RpcMessages.createMessage(getName());
        GPrimitive args = CoreFactory.createPrimitive(2);
        if (response_to != null) {
            args.put(Helpers.staticString("response_to"), response_to);
        }
        if (error_code != null) {
            args.put(Helpers.staticString("error_code"), error_code);
        }
        if (invalid_input != null) {
            args.put(Helpers.staticString("invalid_input"), invalid_input);
        }
        msg.put(Helpers.staticString("arguments"), args);

        gateway.sendData(connection, msg);
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> context)
    {
        GEventSink sink = RpcMessages.consumerUnpackSink(context);
        GPrimitive body = message.get(Helpers.staticString("arguments"));
        // A message without "arguments" raises no event.
        if (body != null) {
            sink.eventsOccurred(null, RpcEvents.LISTENER_CONSUMER, RpcEvents.CONSUMER_MESSAGE_ERROR_RESPONSE, body);
        }
    }
}
