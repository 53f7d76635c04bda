package com.briroto.android.rpc;

import com.briroto.android.api.GHistoryManager;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;

/**
 * Requests one history ticket by id or invite code. The handler replies with an error response, or
 * passes the ticket on to RecentTicketMethod.
 */
class GetRecentTicketMethod implements GRpcMethod
{
  //  Method name.
  @Override
  public String getName()
  {
    return Helpers.staticString("get_recent_ticket");
  }


  // Calling methods.
  @Override
  public void call(GMessageGateway gateway, GConnection connection, GArray<Object> params)
  {
    //  Parameters.
    String id = (String)params.at(0);
    // call expects params as [id, stats flag]. It always sends "id" and never "code", so code
    // lookups only come from other senders.
    GPrimitive statsFlag = (GPrimitive)params.at(1);
    GPrimitive message = RpcMessages.createMessage(getName());
    GPrimitive args = CoreFactory.createPrimitive(2);
    args.put(Helpers.staticString("id"), id);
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
    GHistoryManager historyManager = briroto.getHistoryManager();
    GTicket ticket = null;
    GPrimitive params = message.get(Helpers.staticString("arguments"));
    // A message without "arguments" gets no reply at all, not even an error response.
    if (null != params)
    {
      //  The ticket is looked up either by ticket id or by invite code.
      String id = params.getString(Helpers.staticString("id"));
      // The id takes precedence. When both keys are present the code is ignored, and an unknown id
      // fails even if the code would match.
      if (null != id)
      {
        //  Try to get the ticket from the history by its ticket id
        ticket = historyManager.findTicketByTicketId(id);
        if (null == ticket)
        {
          //  Ticket not found - send error
          GPrimitive error = CoreFactory.createPrimitive(RpcErrors.TICKET_ID_NOT_FOUND());
          connection.getProtocol().call(gateway, connection, ErrorResponseMethod.name(), RpcMessages.packParameters(getName(), error, id));
          return;
        }
      }
      else
      {
        //  No ticket id - try to get invite code from the parameters
        String code = params.getString(Helpers.staticString("code"));
        if (null != code)
        {
          //  Try to get the ticket from the history by its invite code
          ticket = historyManager.findTicketByInviteCode(code);
          if (null == ticket)
          {
            //  Ticket not found - send error
            GPrimitive error = CoreFactory.createPrimitive(RpcErrors.INVITE_CODE_NOT_FOUND());
            connection.getProtocol().call(gateway, connection, ErrorResponseMethod.name(), RpcMessages.packParameters(getName(), error, code));
            return;
          }
        }
        else
        {
          //  Invite code and id are absent - send error
          GPrimitive error = CoreFactory.createPrimitive(RpcErrors.CODE_OR_ID_REQUIRED());
          // Neither key was given, so the error carries no value and null is packed in its place.
          connection.getProtocol().call(gateway, connection, ErrorResponseMethod.name(), RpcMessages.packParameters(getName(), error, null));
          return;
        }
      }
      //  Try to get stats flag from the parameters
      GPrimitive statsFlag = params.get(Helpers.staticString("stats"));
      // Every failed lookup has already returned, so the ticket is non-null from here on. Only the
      // stats flag is optional.
      if (null == statsFlag)
      {
        //  Use default value
        statsFlag = CoreFactory.createPrimitive(false);
      }
      //  Get ticket info
      new RecentTicketMethod().call(gateway, connection, RpcMessages.packParameters(briroto, ticket, statsFlag));
    }
  }
}
