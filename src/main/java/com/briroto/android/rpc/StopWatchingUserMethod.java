package com.briroto.android.rpc;

import com.briroto.android.api.GUser;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GUserManagerPrivate;

class StopWatchingUserMethod implements GRpcMethod
{
    @Override
    public String getName()
    {
        // The user is identified by "id" or, failing that, by invite "code".
        return Helpers.staticString("stop_watching_user");
    }

    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> parameters)
    {
        // Pull the user ID from array
        String userId = (String)parameters.at(0);

        // Build the RPC message
        GPrimitive message = RpcMessages.createMessage(getName());

        // Build the arguments
        GPrimitive arguments = CoreFactory.createPrimitive(2);
        arguments.put(Helpers.staticString("id"), userId);
        message.put(Helpers.staticString("arguments"), arguments);

        // Send off the message
        gateway.sendData(connection, message);
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> parameters)
    {
        // Pull the users object out of the array
        GBrirotoPrivate briroto = RpcMessages.providerUnpackBriroto(parameters);
        GUserManagerPrivate userManager = (GUserManagerPrivate)briroto.getUserManager();

        // Extract argument
        GPrimitive arguments = message.get(Helpers.staticString("arguments"));
        // A message with no arguments is ignored without any error response.
        if (null != arguments) {
            // Extract ID and lookup user
            GUser user;
            String id = arguments.getString(Helpers.staticString("id"));
            // An id takes precedence; "code" is read only when "id" is absent, even if both are
            // sent.
            if (null != id) {
                // Look up the user by ID
                user = userManager.extractFromCache(id, false);
                if (null == user) {
                    // Send a missing user error response back
                    GPrimitive error = CoreFactory.createPrimitive(RpcErrors.USER_ID_NOT_FOUND());
                    GRpcProtocol protocol = connection.getProtocol();
                    // The error response echoes back the id that was not found so the caller can
                    // match it.
                    GArray<Object> request = RpcMessages.packParameters(getName(), error, id);
                    protocol.call(gateway, connection, ErrorResponseMethod.name(), request);
                    return;
                }
            }
            else {
                // Try invite codes, since there was no id
                String code = arguments.getString(Helpers.staticString("code"));
                if (null != code) {
                    // Look up the user by code
                    user = userManager.findUserByInviteCode(code);
                    if (null == user) {
                        // Send a missing user error response back
                        GPrimitive error = CoreFactory.createPrimitive(RpcErrors.INVITE_CODE_NOT_FOUND());
                        GRpcProtocol protocol = connection.getProtocol();
                        // Same as the id case, but the unmatched invite code is echoed back.
                        GArray<Object> request = RpcMessages.packParameters(getName(), error, code);
                        protocol.call(gateway, connection, ErrorResponseMethod.name(), request);
                        return;
                    }
                }
                else {
                    // Send a missing code or ID error response back
                    GPrimitive error = CoreFactory.createPrimitive(RpcErrors.CODE_OR_ID_REQUIRED());
                    GRpcProtocol protocol = connection.getProtocol();
                    // Nothing is echoed here, since neither key was present.
                    GArray<Object> request = RpcMessages.packParameters(getName(), error, null);
                    protocol.call(gateway, connection, ErrorResponseMethod.name(), request);
                    return;
                }
            }

            // Stop watching the user
            user.stopWatching();
        }
    }
}
