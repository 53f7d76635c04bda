/*
 * Implements "get_destinations". call sends a bare request. handle, on the provider side, answers
 * it by running DestinationsListMethod.call with the same gateway and connection and its own
 * context, so the destination list goes back to the peer that asked.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventSink;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;

/* package */ class GetDestinationsMethod
        implements GRpcMethod
{
    // GRpcMethod members
    @Override
    public String getName()
    {
        return Helpers.staticString("get_destinations");
    }

    @Override
    public void call( GMessageGateway gateway, GConnection connection, GArray<Object> parameters )
    {
        gateway.sendData(connection, RpcMessages.createMessage(getName()));
    }

    @Override
    public void handle( GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> context )
    {
        // Unpack the context for sending destinations
        GBrirotoPrivate provider = RpcMessages.providerUnpackBriroto(context);
        GEventSink sink = RpcMessages.providerUnpackSink(context);

        // Call to DestinationsListMethod to send the Destinations list to client.
        final DestinationsListMethod destinationsSender = new DestinationsListMethod();
        // The incoming handler context is passed through unchanged as DestinationsListMethod's
        // call parameters.
        destinationsSender.call(gateway, connection, context);
    }
}
