/*
 * Carries an invite between peers for "get_invite_avatar". call expects the invite at parameter
 * index 0 and serializes it into "arguments" with TicketSerializer.putInvite. handle, on the
 * provider side, rebuilds an invite from those arguments. It then raises
 * PROVIDER_MESSAGE_GET_INVITE_AVATAR with the connection and the invite packed together, so the
 * listener can reply on the right connection.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GInvitePrivate;

/* package */ class GetInviteAvatarMethod
        implements GRpcMethod
{
    // GRpcMethod members
    @Override
    public String getName()
    {
        return Helpers.staticString("get_invite_avatar");
    }

    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> parameters)
    {
        GInvite invite = (GInvite) parameters.at(0);

        GPrimitive msg = RpcMessages.createMessage(getName());
        GPrimitive params = CoreFactory.createPrimitive(2);

        // Encode parameters
        TicketSerializer.putInvite(invite, params, false);

        msg.put(Helpers.staticString("arguments"), params);
        gateway.sendData(connection, msg);
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> context)
    {
        GBrirotoPrivate provider = RpcMessages.providerUnpackBriroto(context);
        GEventSink sink = RpcMessages.providerUnpackSink(context);

        GPrimitive parms = message.get(Helpers.staticString("arguments"));
        // Without "arguments" no event is raised, so the request gets no answer.
        if (parms != null) {
            // The invite is created through the factory and then filled by parseInvite from the
            // received arguments.
            GInvitePrivate invite = (GInvitePrivate) BrirotoFactory.createInvite(6, null, null);
            TicketSerializer.parseInvite(invite, parms);

            // The connection goes first and the invite second in the packed event payload.
            GArray<Object> result = RpcMessages.packParameters(connection, invite);
            sink.eventsOccurred(provider, RpcEvents.LISTENER_PROVIDER, RpcEvents.PROVIDER_MESSAGE_GET_INVITE_AVATAR, result);
        }
    }
}
