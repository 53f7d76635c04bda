/*
 * Implements the get_pending_notifications RPC. The calling side sends a message that carries only
 * the method name. The receiving side does not send a reply of its own; it turns the incoming
 * message into an event on the sink supplied in the context.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventSink;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;

/* package */ class GetPendingNotificationsMethod
    implements GRpcMethod
{
    // GRpcMethod members
    @Override
    public String getName()
    {
        return Helpers.staticString("get_pending_notifications");
    }

    @Override
    public void call( GMessageGateway gateway, GConnection connection, GArray<Object> parameters )
    {
        // Only the method name goes into the message, so call and handle are matched through the
        // same name string.
        gateway.sendData(connection, RpcMessages.createMessage(getName()));
    }

    @Override
    public void handle( GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> context )
    {
        // Unpack the provider and sink from the context
        GBrirotoPrivate provider = RpcMessages.providerUnpackBriroto(context);
        // The message body is not read; only the provider, the listener and event ids, and the
        // connection reach the sink.
        GEventSink sink = RpcMessages.providerUnpackSink(context);

        // Notify the sink that pending notifications were requested on this connection
        sink.eventsOccurred(provider, RpcEvents.LISTENER_PROVIDER, RpcEvents.PROVIDER_MESSAGE_GET_NOTIFICATIONS, connection);
    }
}
