/*
 * Implements the "get_self_user" RPC: call sends a request with no arguments, and handle answers
 * it by passing its provider array unchanged to SelfUserMethod.call.
 */
package com.briroto.android.rpc;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class GetSelfUserMethod implements GRpcMethod
{
  //  Method name.
  @Override
  public String getName()
  {
    return Helpers.staticString("get_self_user");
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
    //  Parameters.
    RpcMessages.providerUnpackBriroto(provider);
    // The results of both unpack calls are not kept; the reply is built from the provider array
    // itself.
    RpcMessages.providerUnpackSink(provider);
    //  Send self user info.
    SelfUserMethod method = new SelfUserMethod();
    method.call(gateway, connection, provider);
  }
}
