/*
 * Implements the get_phone_favorites RPC. The calling side sends a message holding only the method
 * name. The receiving side takes the provider from the context and hands it, with the gateway and
 * connection, to PhoneFavoritesWatcher.
 */
package com.briroto.android.rpc;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;

/* package */ class GetPhoneFavoritesMethod
            implements GRpcMethod
{
    // GRpcMethod members
    @Override
    public String getName()
    {
        return Helpers.staticString("get_phone_favorites");
    }

    @Override
    public void call( GMessageGateway gateway, GConnection connection, GArray<Object> parameters )
    {
        // No parameters are packed; the name returned by getName is the only input given to
        // createMessage.
        gateway.sendData(connection, RpcMessages.createMessage(getName()));
    }

    /**
     * The incoming message body is ignored, so any data the caller adds to it has no effect here.
     */
    @Override
    public void handle( GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> context )
    {
        // Unpack the provider from the context
        GBrirotoPrivate provider = RpcMessages.providerUnpackBriroto(context);

        // Call to PhoneFavoritesWatcher to encode request
        PhoneFavoritesWatcher.requestFavorites(gateway, connection, provider);
    }
}
