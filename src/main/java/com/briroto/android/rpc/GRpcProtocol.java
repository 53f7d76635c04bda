package com.briroto.android.rpc;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

/**
 * The GRpcProtocol interface defines a generic protocol component.
 * An GRpcProtocol provides the methods required by a protocol and provides
 * the GRpcProtocol.call and GRpcProtocol.handle methods required to process
 * a method call.
 */
public interface GRpcProtocol extends GCommon {
    /**
     * Upgrades the protocol to the specified version
     *
     * @param minVersion Minimum version to upgrade the protocol to
     * @return True if upgrade was successful
     */
    boolean upgrade(double minVersion);

    /**
     * Used to add methods to the protocol
     *
     * @param method Method to add to the protocol
     */
    void addMethod(GRpcMethod method);

    /**
     * Used to invoke a protocol method on the specified gateway via the specified connection
     *
     * @param gateway    Message gateway used to send the RPC
     * @param connection Connection used to interpret the RPC
     * @param method     Method name to call
     * @param parameters Parameters to include on the call
     * @return True if method name was found
     */
    boolean call(GMessageGateway gateway, GConnection connection, String method, GArray<Object> parameters);

    /**
     * Used to handle a protocol response on the specified gateway via the specified connection
     *
     * @param gateway    Message gateway used to send the response
     * @param connection Connection used to interpret the response
     * @param method     Method associated with this handle call
     * @param parameters Parameters included on the call
     * @return True if method name was found
     */
    boolean handle(GMessageGateway gateway, GConnection connection, String method, GArray<Object> parameters);
}
