/*
 * Runs the session_request step of the handshake. call sends the consumer's protocol version as a
 * string. On the provider, handle checks that the arguments and version are present and parse to a
 * number of at least 1.0, then negotiates against the provider's highest version. Success answers
 * with an ok session_response. Every failure answers with a failure response carrying a reason and
 * then disconnects.
 */
package com.briroto.android.rpc;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;

/* package */ class SessionRequestMethod implements GRpcMethod
{
    @Override
    public String getName()
    {
        return Helpers.staticString("session_request");
    }

    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> parameters)
    {
        // Build the RPC message
        GPrimitive message = RpcMessages.createMessage(getName());
        GPrimitive arguments = CoreFactory.createPrimitive(2);
        arguments.put(Helpers.staticString("version"), RpcConstants.CONSUMER_PROTOCOL_VERSION_STRING());
        message.put(Helpers.staticString("arguments"), arguments);

        // Send off the message
        gateway.sendData(connection, message);
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> parameters)
    {
        // Pull the briroto out of the array
        GBrirotoPrivate briroto = RpcMessages.providerUnpackBriroto(parameters);

        // Get the arguments
        GPrimitive arguments = message.get(Helpers.staticString("arguments"));
        if (null == arguments) {
            sendFailure(gateway, connection, briroto, RpcConstants.INVALID_ARGUMENTS());
            return;
        }

        // Get the version string, convert it to a number, and perform basic validation
        String version = arguments.getString(Helpers.staticString("version"));
        if (null == version) {
            sendFailure(gateway, connection, briroto, RpcConstants.INVALID_ARGUMENTS());
            return;
        }
        double versionNumber = Helpers.toDouble(version);
        // A NaN result is treated as a version that did not parse. A value below 1.0, such as
        // "0.9", gets INVALID_VERSION rather than INVALID_ARGUMENTS.
        if (Double.isNaN(versionNumber) || 1.0 > versionNumber) {
            sendFailure(gateway, connection, briroto, RpcConstants.INVALID_VERSION());
            return;
        }

        // Attempt to negotiate for the version
        negotiateVersion(gateway, connection, briroto, versionNumber);
    }

    private static void negotiateVersion(GMessageGateway gateway, GConnection connection, GBrirotoPrivate briroto, double version)
    {
        // Reject versions newer than the provider supports
        if (version > RpcConstants.PROVIDER_PROTOCOL_VERSION_DOUBLE()) {
            // A consumer newer than the provider gets VERSION_NOT_SUPPORTED, which
            // SessionResponseMethod.handle reports to its listener as the provider being too old.
            sendFailure(gateway, connection, briroto, RpcConstants.VERSION_NOT_SUPPORTED());
            return;
        }

        // Upgrade the protocol to use
        GRpcProtocol protocol = connection.getProtocol();
        // Ok is sent only when the connection's protocol accepts the version; a refused upgrade is
        // reported as INVALID_VERSION.
        if (protocol.upgrade(version)) {
            sendOk(gateway, connection, briroto);
        }
        else {
            sendFailure(gateway, connection, briroto, RpcConstants.INVALID_VERSION());
        }
    }

    private static void sendOk(GMessageGateway gateway, GConnection connection, GBrirotoPrivate briroto)
    {
        // The briroto object comes first and the result second, matching
        // SessionResponseMethod.call, which reads the result at index 1; no version or reason
        // follows.
        GArray<Object> parameters = RpcMessages.packParameters(briroto, Helpers.staticString("ok"));
        GRpcMethod constructedMethod = new SessionResponseMethod();
        constructedMethod.call(gateway, connection, parameters);
    }

    private static void sendFailure(GMessageGateway gateway, GConnection connection, GBrirotoPrivate briroto, String reason)
    {
        // In order these fill indices 2 and 3, so the response carries "unknown" as its version
        // and the given reason.
        GArray<Object> parameters = RpcMessages.packParameters(briroto, Helpers.staticString("failure"), Helpers.staticString("unknown"), reason);
        GRpcMethod constructedMethod = new SessionResponseMethod();
        constructedMethod.call(gateway, connection, parameters);
        // The failure response goes to the gateway first, so every failure path tells the consumer
        // why before the connection is dropped.
        gateway.disconnect(connection);
    }
}
