/*
 * Implements the "get_recent_tickets" RPC in both directions. call builds a request whose
 * arguments carry the expired and stats flags taken from its first two parameters, then sends it
 * through the gateway. handle reads those flags back from the request, fills in a default for any
 * that is absent, and answers by calling RecentTicketsListMethod with the unpacked Briroto
 * instance and both flags.
 */
package com.briroto.android.rpc;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;

class GetRecentTicketsMethod implements GRpcMethod
{
  // Method name.
  @Override
  public String getName()
  {
    return Helpers.staticString("get_recent_tickets");
  }


  // Calling methods.
  @Override
  public void call(GMessageGateway gateway, GConnection connection, GArray<Object> params)
  {
    //  Parameters.
    GPrimitive expiredFlag = (GPrimitive)params.at(0);
    // params must hold at least two entries, each cast to GPrimitive without a check.
    GPrimitive statsFlag = (GPrimitive)params.at(1);
    //  Create request.
    GPrimitive message = RpcMessages.createMessage(getName());
    GPrimitive args = CoreFactory.createPrimitive(2);
    args.put(Helpers.staticString("expired"), expiredFlag);
    args.put(Helpers.staticString("stats"), statsFlag);
    message.put(Helpers.staticString("arguments"), args);
    //  Send message.
    gateway.sendData(connection, message);
  }


  // Handling methods.
  @Override
  public void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> receiver)
  {
    //  Parameters.
    GBrirotoPrivate briroto = RpcMessages.providerUnpackBriroto(receiver);
    GPrimitive expiredFlag = null;
    GPrimitive statsFlag = null;
    GPrimitive params = message.get(Helpers.staticString("arguments"));
    if (null != params)
    {
      //  Try to get filtering parameters.
      expiredFlag = params.get(Helpers.staticString("expired"));
      statsFlag = params.get(Helpers.staticString("stats"));
    }
    // A missing arguments object and a missing key both reach these defaults, so a bare request
    // lists tickets with expired true and stats false.
    if (null == expiredFlag)
    {
      //  Use default value
      expiredFlag = CoreFactory.createPrimitive(true);
    }
    if (null == statsFlag)
    {
      //  Use default value
      statsFlag = CoreFactory.createPrimitive(false);
    }
    //  Get recent tickets list
    new RecentTicketsListMethod().call(gateway, connection, RpcMessages.packParameters(briroto, expiredFlag, statsFlag));
  }
}
