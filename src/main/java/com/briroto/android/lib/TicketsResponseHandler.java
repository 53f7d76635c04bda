/*
 * Streaming JSON handler that turns a ticket-list reply into a TicketStore and captures the
 * envelope's result, time and error fields. Each object opened at type 4 gets its own
 * TicketParser, pushed onto the shared handler stack. The previous parser's ticket is committed
 * when the next one starts, and the last one when the type-3 array closes. Only tickets with a
 * non-empty id are kept, both in order in the list and by id in the map. For the user's own
 * tickets, serverTime tracks the greatest latest-view time.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonPrimitive;

class TicketsResponseHandler extends JsonResponseHandler
{
    public TicketsResponseHandler()
    {
        _currentHandler = null;
        result = new TicketStore();
    }

    private void addCurrentTicket()
    {
        // Null until the first ticket object starts, so an empty array commits nothing.
        if (_currentHandler != null)
        {
            GTicketPrivate ticket = _currentHandler.ticket;

            String id = ticket.getId();
            // A ticket whose parser produced no id is dropped and never reaches either the list or
            // the map.
            if (!Helpers.isEmpty(id))
            {
                result.tickets.addElement(ticket);
                result.ticketsById.put(id, ticket);

                if (ticket.isMine())
                {
                    // Only the user's own tickets move serverTime, and it only grows. For example,
                    // own tickets with latest view times 100 and 250 leave 250 whatever the order.
                    result.serverTime = Math.max(result.serverTime, _currentHandler.latestViewTime);
                }
            }
        }
    }

    public boolean startObject(int type)
    {
        if (4 == type)
        {
            // The ticket from the previous parser is committed before the reference is replaced.
            // Without this step every ticket but the last would be lost.
            addCurrentTicket();

            _currentHandler = new TicketParser(_handlerStack);
            // The new parser takes over the following events until a type-1 endObject reaches this
            // handler, which pops the top of the stack.
            _handlerStack.pushHandler(_currentHandler, 1);
        }
        return true;
    }

    public boolean endObject(int type)
    {
        if (1 == type)
        {
            _handlerStack.popHandler();
        }
        return true;
    }

    public boolean endArray(int type)
    {
        if (3 == type)
        {
            // No further startObject follows the last ticket, so closing the array is the only
            // point where that ticket gets committed.
            addCurrentTicket();
        }
        return true;
    }

    public boolean primitive(int type, GJsonPrimitive value)
    {
        switch (type)
        {
            // At type 1, only the "result" key is read into _status, which
            // FetchTicketsEndpoint.process compares with "ok".
            case 1:
            {
                if (_key.equals("result"))
                {
                    _status = value.ownString(true);
                }
                break;
            }

            case 2:
            {
                // At type 2, the time, error and error_detail keys are captured. Other keys and
                // types are ignored, and parsing goes on because true is returned.
                if (_key.equals("time"))
                {
                    _time = value.getLong();
                }
                else if (_key.equals("error"))
                {
                    _error = value.ownString(true);
                }
                else if (_key.equals("error_detail"))
                {
                    _errorDetail = value.ownString(true);
                }
                break;
            }

            default:
            {
                break;
            }
        }
        return true;
    }

    private TicketParser _currentHandler;

    public TicketStore result;
}
