/*
 * A JSON handler active while an invites array is parsed. It builds one InviteImpl per element
 * object, fills it from that element's string members and appends it to the vector given at
 * construction. It pops itself off the handler stack when the array closes. Depth identifies the
 * level: 2 is the array and 3 an element object.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.GVector;
import com.briroto.android.lib.json.GJsonHandlerStack;
import com.briroto.android.lib.json.GJsonPrimitive;

/**
 * Collects invite objects from an array into the caller's vector, which the ticket handler applies
 * later.
 */
class TicketInvitesHandler extends JsonHandler
{
    public TicketInvitesHandler(GJsonHandlerStack stack, GVector<GInvitePrivate> invites)
    {
        this.handlerStack = stack;
        // The vector is the caller's; this handler only appends to it.
        this.invites = invites;
    }

    @Override
    public boolean startObject(int depth)
    {
        switch (depth)
        {
            // Each array element opens at depth 3, so a fresh invite is created per element.
            case 3:
                currentInvite = new InviteImpl();
                break;
        }
        // Objects nested deeper inside an invite start no new invite, and their members arrive at
        // depth 4, where they are ignored.
        return true;
    }

    @Override
    public boolean endObject(int depth)
    {
        switch (depth)
        {
            // The invite is only added once its object closes, so a partially read element is
            // never visible in the list.
            case 3:
                invites.addElement(currentInvite);
                currentInvite = null;
                break;
        }

        return true;
    }

    @Override
    public boolean endArray(int depth)
    {
        switch (depth)
        {
            // Closing the invites array at depth 2 ends this handler's scope.
            case 2:
                // Arrays nested inside an invite close at a deeper depth and leave the handler in
                // place.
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
            // Primitives are expected only inside an element object; at depth 3 currentInvite has
            // been set by startObject.
            case 3:
                if (currentKey.equals("type"))
                {
                    // Unrecognised type strings go through parseType, so its result decides
                    // what is stored.
                    final String string = data.getString(true);
                    currentInvite.setType(InviteImpl.parseType(string));
                } else if (currentKey.equals("subtype"))
                {
                    currentInvite.setSubtype(data.ownString(false));
                } else if (currentKey.equals("name"))
                {
                    currentInvite.setName(data.ownString(false));
                } else if (currentKey.equals("address"))
                {
                    currentInvite.setAddress(data.ownString(false));
                }
                // Other keys at depth 3 are ignored, and so are values of the known keys inside
                // nested objects.
                break;
        }
        return true;
    }

    private GVector<GInvitePrivate> invites;
    private GInvitePrivate currentInvite;
}
