/*
 * Implements the "get_social_tokens" RPC. call sends a bare request carrying only the method name.
 * handle reads nothing from the message and sends no reply itself. Instead it raises a provider
 * event with briroto and the requesting connection, so the event handler is responsible for
 * answering.
 */
package com.briroto.android.rpc;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;

class SocialTokensMethod implements GRpcMethod
{
    public SocialTokensMethod() { }

    @Override
    public String getName()
    {
        return Helpers.staticString("get_social_tokens");
    }

    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> params)
    {
        gateway.sendData(connection, RpcMessages.createMessage(getName()));
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> params)
    {
        // The connection is the event payload, so the handler can reply on the link the request
        // arrived on.
        GBrirotoPrivate _briroto = RpcMessages.providerUnpackBriroto(params);

        // Just let sink know to "get tokens"
        RpcMessages.providerUnpackSink(params).eventsOccurred(_briroto, RpcEvents.LISTENER_PROVIDER, RpcEvents.PROVIDER_MESSAGE_GET_SOCIAL_TOKENS, connection);
    }
}
