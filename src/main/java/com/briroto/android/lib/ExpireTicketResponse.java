package com.briroto.android.lib;

import com.briroto.android.lib.json.GJsonPrimitive;

//  =======================================================================
/**
 *  ExpireTicketResponse is used to parse expire ticket response.
 */

class ExpireTicketResponse extends JsonListener
{
    //  constructor
    public ExpireTicketResponse()
    {
        // 0 means the server sent no end_time; process() then keeps the current expire time.
        endTime = 0;
    }

    /*--------------------------------------------------*/
    /*  JsonListener Implementation                     */
    /*--------------------------------------------------*/

    public boolean primitive(int depth, GJsonPrimitive primitive)
    {
        //  process supported response keys
        if (key.equals("result"))
            result = primitive.ownString(true);
        else if (key.equals("end_time"))
            endTime = primitive.getLong();
        else if (key.equals("time"))
            _time = primitive.getLong();
        else if (key.equals("error"))
            error = primitive.ownString(true);
        else if (key.equals("error_detail"))
            errorDetail = primitive.ownString(true);

        //  continue processing
        return true;
    }

    /**
     * Only the close of the outermost object (depth 1) ends parsing; nested objects leave this
     * handler on the stack.
     */
    public boolean endObject(int depth)
    {
        //  see if top level object (the message) is being completed
        if (1 == depth)
        {
            //  pop self off parse stack
            handlerStack.popHandler();
        }

        //  continue processing
        return true;
    }

    //  internal fields (for parsing)
    public long endTime;
}

//  =======================================================================
