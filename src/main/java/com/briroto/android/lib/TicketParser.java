package com.briroto.android.lib;

import com.briroto.android.hal.GVector;
import com.briroto.android.lib.json.GJsonHandlerStack;
import com.briroto.android.lib.json.GJsonPrimitive;

//  =======================================================================
/**
* The root ticket handler.
*/

public class TicketParser extends JsonListener
{
    //	constructor
    public TicketParser(GJsonHandlerStack handlers)
    {
        //  base initialization
        this.handlerStack = handlers;

        //  create the ticket
        ticket = new TicketImpl(false);

        //  initialize attributes
        latestViewTime = 0L;

        //  create collections for child entities
        _invites = new GVector<GInvitePrivate>();
    }

    /*--------------------------------------------------*/
    /*  JsonListener Implementation                     */
    /*--------------------------------------------------*/

    public boolean endObject(int depth)
    {
        //  see if top level object (the message) is being completed
        if (1 == depth)
        {
            //  add all parsed invites
            int count = _invites.size();
            // Invites are added only when the top-level object closes, so every one has already
            // been fully parsed.
            for (int ii = 0; ii < count; ++ii)
            {
                //  grab the current invite
                GInvitePrivate invite = _invites.elementAt(ii);

                //  update the ticket's latest view time
                long lastView = invite.getLastViewTime();
                // Each invite adds its last-view time, or its creation time if that is later; the
                // result is the overall maximum. For example, invites (view 0, created 50) and
                // (view 80, created 10) give 80.
                if (lastView > latestViewTime)
                    latestViewTime = lastView;
                else
                {
                    long created = invite.getCreatedTime();
                    if (created > latestViewTime)
                        latestViewTime = created;
                }

                //  add the invite to the ticket
                ticket.addInviteCore(invite);
            }

            //  pop self off parse stack
            handlerStack.popHandler();
        }

        //  continue processing
        return true;
    }

    public boolean startPair(int depth, String key)
    {
        // The key is stored before the child handlers are pushed, so their first events see it.
        this.key = key;

        //  parsing top level object
        if (1 == depth)
        {
            //  see if pair is a sub-entity
            if (this.key.equals("properties"))
            {
                //  populate property data
                handlerStack.pushHandler(new PropertiesParser(handlerStack, ticket), 0);
            }
            else if (this.key.equals("invites"))
            {
                //  populate invites
                handlerStack.pushHandler(new InvitesParser(handlerStack, _invites), 0);
            }
        }

        //  continue processing
        return true;
    }

    /**
     * Only depth-1 keys belong to the ticket itself; nested data is handled by the pushed child
     * parsers.
     */
    public boolean primitive(int depth, GJsonPrimitive primitive)
    {
        //  parsing top level object
        if (1 == depth)
        {
            //  see if any of the primitives are on the ticket
            if (key.equals("id"))
                ticket.setId(primitive.ownString(true));
            else if (key.equals("sibling"))
                ticket.setMine(!primitive.getBool());
            else if (key.equals("start_time"))
                ticket.setStartTime(primitive.getLong());
            else if (key.equals("end_time"))
                ticket.setExpireTime(primitive.getLong(), true);
        }

        //  continue processing
        return true;
    }

    //  internal fields (from parsing)
    public GTicketPrivate              ticket;
    /**
     * This starts at 0, and becomes valid only after the depth-1 object has closed.
     */
    public long latestViewTime;

    //  child entity collections (for parsing)
    private GVector<GInvitePrivate>   _invites;
}

//  =======================================================================
