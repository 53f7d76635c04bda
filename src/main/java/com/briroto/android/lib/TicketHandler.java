/*
 * Fills a ticket from its JSON object. Top-level message, duration, no_reply and scenario go
 * straight to ticket setters. The invites array is parsed by a child handler into a local list. A
 * nested destination object is handed to DestinationHandler. The collected invites are added to
 * the ticket only when the top-level object closes, after which this handler pops itself.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonHandlerStack;
import com.briroto.android.lib.json.GJsonPrimitive;

public class TicketHandler extends JsonHandler
{
    public TicketHandler(GJsonHandlerStack stack, GTicketPrivate ticket)
    {
        handlerStack = stack;
        this.ticket = ticket;
        invites = new GVector<GInvitePrivate>();
    }

    @Override
    public boolean startObject(int depth)
    {
        // A destination key seen at depth 1 opens its object at depth 2, where the child handler
        // takes over until it pops itself.
        if ((2 == depth) && currentKey.equals("destination"))
        {
            handlerStack.pushHandler(new DestinationHandler(handlerStack, Helpers.wrapThis(this)), 1);
        }
        return true;
    }

    @Override
    public boolean endObject(int depth)
    {
        if (1 == depth)
        {
            // Invites collected by TicketInvitesHandler are added in the order they were parsed.
            int size = invites.size();
            for (int i = 0; i < size; ++i)
            {
                GInvitePrivate invite = invites.elementAt(i);
                ticket.addInviteCore(invite);
            }
            handlerStack.popHandler();
        }
        return true;
    }

    @Override
    public boolean startPair(int depth, final String keyString)
    {
        // Kept for every key at any depth, so primitive and startObject always test the most
        // recently opened key.
        currentKey = keyString;
        if (1 == depth)
        {
            if (currentKey.equals("invites"))
            {
                handlerStack.pushHandler(new TicketInvitesHandler(handlerStack, invites), 1);
            }
        }

        return true;
    }

    @Override
    public boolean primitive(int depth, GJsonPrimitive data)
    {
        if (1 == depth)
        {
            if (currentKey.equals("message"))
            {
                ticket.setMessage(data.ownString(true));
            }
            else if (currentKey.equals("duration"))
            {
                // The narrowing cast keeps only the low 32 bits of a duration outside the int
                // range.
                ticket.setDuration((int)data.getLong());
            }
            else if (currentKey.equals("no_reply"))
            {
                ticket.setRequestNoReply(data.getBool());
            }
            else if (currentKey.equals("scenario"))
            {
                ticket.setRequestScenario(data.ownString(true));
            }
        }
        return true;
    }

    public GTicketPrivate ticket;
    /**
     * Shared with TicketInvitesHandler, which fills it while this handler waits for the object to
     * end.
     */
    private GVector<GInvitePrivate> invites;
}
