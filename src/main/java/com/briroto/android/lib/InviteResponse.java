/*
 * Parses the top level of an invite reply and routes its payload to a dedicated handler. At depth
 * 1 it takes the result string. At depth 2 the type key decides which data object is created and
 * pushed onto the shared handler stack: ticket, group or request. The rest of that payload is then
 * parsed there rather than here. An unknown type becomes a failure carrying the invite_code error,
 * which InviteRequest.process treats as an invalid code. The handler pops itself when the depth-1
 * object closes.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonPrimitive;

public class InviteResponse extends JsonHandler
{
    public TicketUpdateData ticketData;
    public GroupInviteData groupData;
    public TicketRequestData requestData;

    protected InviteResponse()
    {
    }

    @Override
    public boolean endObject(int level)
    {
        if (1 == level)
        {
            handlerStack.popHandler();
        }
        return true;
    }

    @Override
    public boolean primitive(int level, GJsonPrimitive primitive)
    {
        switch (level)
        {
        case 1:
        {
            if (currentKey.equals("result"))
            {
                // status response
                result = primitive.ownString(true);
            }
            break;
        }
        case 2:
        {
            if (currentKey.equals("type"))
            {
                String s = primitive.getString(true);
                // InviteRequest.process dispatches on whichever data field is set here, checking
                // ticket, then group, then request.
                if (s.equals("ticket_invite"))
                {
                    // ticket invite
                    ticketData = new TicketUpdateData(handlerStack, level);
                    handlerStack.pushHandler(ticketData);
                }
                else if (s.equals("group_invite"))
                {
                    // group invite
                    groupData = new GroupInviteData(handlerStack, level);
                    handlerStack.pushHandler(groupData);
                }
                else if (s.equals("ticket_request"))
                {
                    // ticket request
                    requestData = new TicketRequestData(handlerStack, level);
                    handlerStack.pushHandler(requestData);
                }
                else
                {
                    // These strings are the same values that InviteRequest.process compares result
                    // and error against.
                    result = Helpers.staticString("failure");
                    error = Helpers.staticString("invite_code");
                }
            }
            else if (currentKey.equals("time"))
            {
                _time = primitive.getLong();
            }
            else if (currentKey.equals("error"))
            {
                error = primitive.ownString(true);
            }
            else if (currentKey.equals("error_detail"))
            {
                errorDetail = primitive.ownString(true);
            }
            break;
        }
        }
        return true;
    }
}
