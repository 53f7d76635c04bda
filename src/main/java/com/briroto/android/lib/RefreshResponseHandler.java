/*
 * Parses a ticket refresh reply: result comes from the top level, time and error fields from level
 * 2, and the object under "response" is handed to a TicketParser, whose ticket
 * TicketRefreshRequest later merges or adopts.
 */
package com.briroto.android.lib;

import com.briroto.android.lib.json.GJsonPrimitive;

public class RefreshResponseHandler extends JsonHandler
{
    public TicketParser ticketResponse;

    //  Interface functions.
    public boolean startObject(int level)
    {
        if (2 == level)
        {
            // Pushing the parser hands it the events for that object instead of this handler.
            if (currentKey.equals("response"))
            {
                ticketResponse = new TicketParser(handlerStack);
                handlerStack.pushHandler(ticketResponse, 1);
            }
        }

        //  All done.
        return true;
    }

    public boolean endObject(int level)
    {
        if (1 == level)
        {
            handlerStack.popHandler();
        }

        //  All done.
        return true;
    }

    public boolean primitive(int level, GJsonPrimitive data)
    {
        switch (level)
        {
        case 1:
            if (currentKey.equals("result"))
            {
                result = data.ownString(true);
            }
            break;

        // An "error" key at level 1 is ignored; only level 2 sets the error fields.
        case 2:
            if (currentKey.equals("time"))
            {
                _time = data.getLong();
            }
            else
            if (currentKey.equals("error"))
            {
                error = data.ownString(true);
            }
            else
            if (currentKey.equals("error_detail"))
            {
                errorDetail = data.ownString(true);
            }
            break;
        }

        //  All done.
        return true;
    }
}
