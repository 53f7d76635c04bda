/*
 * Implements the "get_sharing_state" RPC: call sends a request with no arguments, and handle
 * replies by forwarding its provider array, unpacked, to SharingStateMethod.call.
 */
package com.briroto.android.rpc;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class GetSharingStateMethod implements GRpcMethod
{
  //  Method name.
  @Override
  public String getName()
  {
    return Helpers.staticString("get_sharing_state");
  }


  //  Calling methods.
  @Override
  public void call(GMessageGateway gateway, GConnection connection, GArray<Object> params)
  {
    //  Create request.
    GPrimitive message = RpcMessages.createMessage(getName());
    //  Send request.
    gateway.sendData(connection, message);
  }


  //  Handling methods.
  @Override
  public void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> provider)
  {
    //  Send sharing state.
    SharingStateMethod method = new SharingStateMethod();
    // The incoming message is not read, so the reply depends only on the provider array.
    method.call(gateway, connection, provider);
  }
}
