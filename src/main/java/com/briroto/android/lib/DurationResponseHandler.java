/*
 * Collects the fields of a ticket duration update reply into public fields, each primitive stored
 * under the key that startPair last recorded; closing the outermost object pops this handler off
 * the shared stack.
 */
package com.briroto.android.lib;

import com.briroto.android.lib.json.GJsonPrimitive;

class DurationResponseHandler extends JsonHandler
{
    /**
     * Left at zero when the reply has no start_time, and TicketDurationRequest.process then keeps
     * the ticket's existing start time.
     */
    public long startTime;
    public long endTime;

    //  Constructor.
    public DurationResponseHandler()
    {
        //  Initialize ivars.
        startTime = 0;
        endTime = 0;
    }

    //  Interface functions.
    public boolean primitive(int level, GJsonPrimitive data)
    {
        // Keys are matched at any nesting level, so a nested "error" also sets error.
        if (currentKey.equals("result"))
        {
            result = data.ownString(true);
        }
        else
        if (currentKey.equals("start_time"))
        {
            startTime = data.getLong();
        }
        else
        if (currentKey.equals("end_time"))
        {
            endTime = data.getLong();
        }
        else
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
}
