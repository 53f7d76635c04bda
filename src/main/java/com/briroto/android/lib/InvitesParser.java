package com.briroto.android.lib;

import com.briroto.android.hal.GVector;
import com.briroto.android.lib.json.GJsonHandlerStack;
import com.briroto.android.lib.json.GJsonPrimitive;

//  =======================================================================
/**
*   Parses the invites of a ticket.
*/

class InvitesParser extends JsonListener
{
    //  constructor
    public InvitesParser(GJsonHandlerStack handlers, GVector<GInvitePrivate> invites)
    {
        // This parser shares the caller's handler stack so it can push a ticket handler and pop
        // itself.
        this.handlerStack = handlers;

        //  save inputs
        _invites = invites;
    }

    /*--------------------------------------------------*/
    /*  JsonListener Implementation                     */
    /*--------------------------------------------------*/

    public boolean startObject(int depth)
    {
        //  see if start of an invite
        if (3 == depth)
        {
            //  create a new invite
            _invite = new InviteImpl();
        }
        //  see if start of a reply ticket
        else if (key.equals("reply"))
        {
            //  create parser and push it on the stack
            _ticket = new TicketImpl(false);
            // The reply ticket is parsed by its own handler; it is attached when the enclosing
            // invite object closes at depth 3.
            handlerStack.pushHandler(new TicketHandler(handlerStack, _ticket), 1);
        }

        //  continue processing
        return true;
    }

    public boolean endObject(int depth)
    {
        switch (depth)
        {
            // Depth 3 is a single invite object inside the invites array, with its fields at depth
            // 3 and the type block at depth 4.
            case 3:
            {
                //  attach the reply ticket, if any
                if (_ticket != null)
                {
                    _invite.setRequestTicket(_ticket);
                    // The reply ticket is cleared so the next invite does not inherit it.
                    _ticket = null;
                }

                //  add the completed invite to the collection and clear it
                _invites.addElement(_invite);
                // The invite is cleared so that fields arriving outside an invite cause a failure
                // instead of overwriting the last one.
                _invite = null;

                break;
            }

            // Depth 1 closes the whole response, and this parser hands control back.
            case 1:
            {
                //  completed converting server response, pop responsibility
                //  for further parsing
                handlerStack.popHandler();

                break;
            }
        }

        //  continue processing
        return true;
    }

    public boolean primitive(int depth, GJsonPrimitive primitive)
    {
        switch (depth)
        {
            // Depth-4 keys come from a nested object inside each invite and fill in its type,
            // subtype, name and address.
            case 4:
                //  see if state of this invite
                if (key.equals("type"))
                    _invite.setType(InviteImpl.parseType(primitive.getString(true)));
                else if (key.equals("subtype"))
                    _invite.setSubtype(primitive.ownString(false));
                else if (key.equals("name"))
                    _invite.setName(primitive.ownString(false));
                else if (key.equals("address"))
                    _invite.setAddress(primitive.ownString(false));
                break;

            case 3:
                //  see if code is being updated
                if (key.equals("id"))
                    _invite.setCode(TicketCode.cleanupInviteCode(primitive.ownString(true)));
                else if (key.equals("url"))
                    _invite.setUrl(primitive.ownString(true));
                else if (key.equals("text"))
                    _invite.setText(primitive.ownString(true));
                else if (key.equals("status"))
                    _invite.setState(InviteImpl.parseState(primitive.getString(true)));
                else if (key.equals("created"))
                    _invite.setCreatedTime(primitive.getLong());
                else if (key.equals("last_view"))
                    _invite.setLastViewTime(primitive.getLong());
                else if (key.equals("viewers"))
                    _invite.setViewers((int)primitive.getLong());
                else if (key.equals("viewing"))
                    _invite.setViewing((int)primitive.getLong());
                else if (key.equals("visible"))
                {
                    // Visibility is only ever set to true; any value other than "all" leaves the
                    // invite's default unchanged.
                    if (primitive.getString(true).equals("all")) _invite.setVisible(true);
                }
                else if (key.equals("reference"))
                    _invite.setReference(primitive.ownString(true));
                // Keys at other depths are ignored.
                break;
        }

        //  continue processing
        return true;
    }

    //  internal fields (for parsing)
    private GTicketPrivate              _ticket;
    /**
     * This is non-null only between an invite's start and end at depth 3.
     */
    private GInvitePrivate              _invite;
    /**
     * This is the caller's vector; parsed invites are appended to it, and it is never cleared
     * here.
     */
    private GVector<GInvitePrivate>   _invites;
}

//  =======================================================================
