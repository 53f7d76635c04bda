/*
 * Streams one JSON array of invites into a TicketUpdateData. startPair remembers the latest key.
 * startObject at depth 4 opens a fresh InviteImpl, and primitive fills it from that key. endObject
 * then files the invite either on the ticket or in the removed list, depending on whether a type
 * arrived. When the array closes at the depth given to the constructor, the handler pops itself
 * off the shared handler stack, which returns control to the handler that pushed it.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonHandlerStack;
import com.briroto.android.lib.json.GJsonPrimitive;
import com.briroto.android.lib.json.JsonHandlerBasic;

class InviteListHandler extends JsonHandlerBasic
{
    private GJsonHandlerStack handlerStack;
    /**
     * Depth of the invites array itself. Only an endArray at exactly this depth pops the handler,
     * so arrays closing at other depths do not end it.
     */
    private int arrayLevel;
    private TicketUpdateData updateData;
    private GInvitePrivate invite;
    private String pairName;
    /**
     * Set when a type key is seen for the current invite. It is reset by each new depth-4 object
     * and decides add versus remove in endObject.
     */
    private boolean typeSet;

    public InviteListHandler(GJsonHandlerStack handlerStack, int level, TicketUpdateData updateData)
    {
        this.handlerStack = handlerStack;
        arrayLevel = level;
        this.updateData = updateData;
    }

    @Override
    public boolean startPair(int level, String name)
    {
        pairName = name;
        return true;
    }

    @Override
    public boolean startObject(int level)
    {
        if (4 == level)
        {
            invite = new InviteImpl();
            typeSet = false;
        }
        return true;
    }

    @Override
    public boolean endObject(int level)
    {
        if (4 == level)
        {
            // Invites without a type are treated as removed
            if (typeSet)
            {
                updateData.ticket.addInviteCore(invite);
            }
            else
            {
                updateData.removedInvites.addElement(invite);
            }
            invite = null;
        }
        return true;
    }

    @Override
    public boolean endArray(int level)
    {
        if (arrayLevel == level)
        {
            handlerStack.popHandler();
        }
        return true;
    }

    @Override
    public boolean primitive(int level, GJsonPrimitive primitive)
    {
        if (4 == level)
        {
            if (pairName.equals("id"))
            {
                long id = primitive.getLong();
                // The numeric id is kept as the invite code, turned into a string by
                // Helpers.toString.
                invite.setCode(Helpers.toString(id));
            }
            else if (pairName.equals("type"))
            {
                String s = primitive.getString(true);
                invite.setType(InviteImpl.parseType(s));
                typeSet = true;
            }
            else if (pairName.equals("subtype"))
            {
                invite.setSubtype(primitive.ownString(false));
            }
            else if (pairName.equals("name"))
            {
                invite.setName(primitive.ownString(false));
            }
            else if (pairName.equals("address"))
            {
                invite.setAddress(primitive.ownString(false));
            }
        }
        return true;
    }
}
