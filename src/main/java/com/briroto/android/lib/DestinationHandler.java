/*
 * Reads a destination JSON object's name, lat and lng fields at its depth 1. When that object
 * closes, it stores them on the owning ticket as a PlaceData and pops itself off the handler
 * stack. Values nested deeper are ignored.
 */
package com.briroto.android.lib;

import com.briroto.android.lib.json.GJsonHandlerStack;
import com.briroto.android.lib.json.GJsonPrimitive;

class DestinationHandler extends JsonHandler
{
    public DestinationHandler(GJsonHandlerStack stack, TicketHandler ticketHandler)
    {
        handlerStack = stack;
        _ticketHandler = ticketHandler;
    }

    @Override
    public boolean endObject(int depth)
    {
        switch (depth)
        {
            case 1:
                // Any of name, lat or lng missing from the object keeps its field default, null or
                // 0.0.
                _ticketHandler.ticket.setDestination(new PlaceData(_lat, _lng, _name));
                // Popping returns control to the TicketHandler that pushed this handler.
                handlerStack.popHandler();
                break;
        }

        return true;
    }

    @Override
    public boolean primitive(int depth, GJsonPrimitive data)
    {
        switch (depth)
        {
            case 1:
                if (currentKey.equals("name"))
                {
                    _name = data.ownString(true);
                }
                else if (currentKey.equals("lat"))
                {
                    _lat = data.getDouble();
                }
                else if (currentKey.equals("lng"))
                {
                    _lng = data.getDouble();
                }
                break;
        }

        return true;
    }

    TicketHandler _ticketHandler;
    String _name;
    double _lat;
    double _lng;
}
