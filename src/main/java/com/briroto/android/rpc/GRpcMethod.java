package com.briroto.android.rpc;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

/**
 * The GRpcMethod interface is used to define an RPC method.  An RPC
 * method is the actual implementation used to process requests.  When
 * a call GRpcMethod is invoked it should send the request data to the
 * peer to which it is connected.  When the response is returned the
 * handle method should be invoked and data returned in that response
 * should be decoded and an appropriate response constructed.
 */
public interface GRpcMethod extends GCommon {
    /**
     * Returns the method name
     *
     * @return Method name
     */
    String getName();

    /**
     * Executes the RPC call defined by this method
     *
     * @param gateway    Gateway to send the request
     * @param connection Connection on which gateway should send request
     * @param parameters Values associated with call
     */
    void call(GMessageGateway gateway, GConnection connection, GArray<Object> parameters);

    /**
     * Executes the RPC return defined by this method
     *
     * @param gateway    Gateway that sent the handle call
     * @param connection Connection on which gateway should send request
     * @param result     Data to send to peer
     * @param parameters Values associated with call
     */
    void handle(GMessageGateway gateway, GConnection connection, GPrimitive result, GArray<Object> parameters);
}
