/*
 * Builds the element nodes of the debugger's DOM tree from live platform state. createNode gives
 * each node a name, an id and the element type. The setters store the usual DOM fields, and
 * setChildren also records the child count. The three builders make the top sections: platform
 * settings with the last known location, the standalone users, and the ticket history with each
 * ticket's destination and invites, their attributes written by EntityWriter.
 */
package com.briroto.android.rdbg;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.GLocationManager;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GUserPrivate;
import com.briroto.android.lib.Primitive;

class DomNodeBuilder
{
    public static void setNodeId(GPrimitive node, int id)
    {
        node.put(Helpers.staticString("nodeId"), id);
    }

    public static void setNodeType(GPrimitive node, int type)
    {
        node.put(Helpers.staticString("nodeType"), type);
    }

    public static void setNodeName(GPrimitive node, String name)
    {
        node.put(Helpers.staticString("nodeName"), name);
    }

    /**
     * childNodeCount is the children's size at the moment of this call, so children added
     * afterwards are not counted; callers fill the list first and call this last.
     */
    public static void setChildren(GPrimitive node, GPrimitive children)
    {
        node.put(Helpers.staticString("children"), children);
        node.put(Helpers.staticString("childNodeCount"), children.size());
    }

    public static void setAttributes(GPrimitive node, GPrimitive attrs)
    {
        node.put(Helpers.staticString("attributes"), attrs);
    }

    /**
     * nodeId comes from the new node's hashCode, so ids are not sequential; the document root set
     * up in DomResponseBuilder uses 0 instead. Every node made here is an element node.
     */
    public static GPrimitive createNode(String name)
    {
        GPrimitive node = CoreFactory.createPrimitive(2);
        setNodeName(node, name);
        setNodeId(node, node.hashCode());
        setNodeType(node, RDbgConstants.DOM_NODE_TYPE_ELEMENT);
        return node;
    }

    /**
     * Attributes are written flat, so each name is followed by its value as a separate entry, the
     * pairwise layout of DevTools attributes arrays. A lastKnownLocation child is added only when
     * both a location manager and a location exist; otherwise children stays empty and
     * childNodeCount is 0.
     */
    public static GPrimitive buildPlatformProperties(GBrirotoPrivate briroto)
    {
        GPrimitive locationNode, locationAttributes;
        GPrimitive node = createNode(Helpers.staticString("platform_properties"));
        GPrimitive attributes = CoreFactory.createPrimitive(1);

        // setup attributes
        EntityWriter.writeBriroto(briroto, attributes, true);
        node.put(Helpers.staticString("attributes"), attributes);

        GPrimitive children = CoreFactory.createPrimitive(1);

        GLocationManager man = briroto.getLocationManager();
        if (man != null)
        {
            GLocation loc = man.getLocation();
            if (loc != null)
            {
                locationNode = createNode(Helpers.staticString("lastKnownLocation"));

                locationAttributes = CoreFactory.createPrimitive(1);
                EntityWriter.writeLocation(loc, locationAttributes, true);

                locationNode.put(Helpers.staticString("attributes"), locationAttributes);

                children.put(locationNode);
            }
        }

        setChildren(node, children);
        return node;
    }

    /**
     * Adds one user child per standalone user, with id and name attributes only when non-empty;
     * with no users the list is empty and its count is 0.
     */
    public static GPrimitive buildUsersList(GBrirotoPrivate briroto)
    {
        GPrimitive node = createNode(Helpers.staticString("users_list"));

        GPrimitive userNode, userAttributes;
        GPrimitive children = CoreFactory.createPrimitive(1);
        GArray<GUser> users = briroto.getUserManager().getStandaloneUsers();
        int i, len = users.length();
        for (i = 0; i < len; ++i)
        {
            GUserPrivate user = (GUserPrivate)users.at(i);

            userNode = createNode(Helpers.staticString("user"));

            userAttributes = CoreFactory.createPrimitive(1);
            EntityWriter.writeUser(user, userAttributes, true);
            userNode.put(Helpers.staticString("attributes"), userAttributes);

            children.put(userNode);
        }

        setChildren(node, children);
        return node;
    }

    /**
     * When expand is true every history ticket is listed; when false, only active ones. fold is
     * passed as the expand flag of writeTicket and writeInvite, while their own fold is always
     * true. So attributes are always name/value pairs, and fold decides whether ids, times, codes
     * and view counts appear.
     */
    public static GPrimitive buildRecentTickets(GBrirotoPrivate briroto, boolean expand, boolean fold)
    {
        GPrimitive ticketNode, sectionNode, child, item;
        GPrimitive node = createNode(Helpers.staticString("recent_tickets"));

        GPrimitive children = CoreFactory.createPrimitive(1);
        GArray<GTicket> tickets = briroto.getHistoryManager().getTickets();
        int i, len = tickets.length();
        for (i = 0; i < len; ++i)
        {
            GTicket ticket = tickets.at(i);
            if (expand || ticket.isActive())
            {

                // setup current ticket
                ticketNode = createNode(Helpers.staticString("ticket"));

                child = CoreFactory.createPrimitive(1);
                EntityWriter.writeTicket(ticket, child, fold, true);
                setAttributes(ticketNode, child);

                // child is reused here as the ticket node's children list. Its destination and
                // recipients_list sections are each added only when present, so a ticket can end
                // up with no children.
                child = CoreFactory.createPrimitive(1);

                GPlace place = ticket.getDestination();
                if (place != null)
                {
                    sectionNode = createNode(Helpers.staticString("destination"));

                    item = CoreFactory.createPrimitive(1);
                    EntityWriter.writePlace(place, item, true);
                    setAttributes(sectionNode, item);

                    child.put(sectionNode);
                }

                GArray<GInvite> invites = ticket.getInvites();
                int j, invitesLength = invites.length();
                // recipients_list is built only for tickets with at least one invite, and each
                // invite becomes an invite child node.
                if (invitesLength > 0)
                {
                    sectionNode = createNode(Helpers.staticString("recipients_list"));

                    item = new Primitive(1);
                    for (j = 0; j < invitesLength; ++j)
                    {
                        GInvite invite = invites.at(j);

                        GPrimitive inviteNode = createNode(Helpers.staticString("invite"));

                        GPrimitive attr = new Primitive(1);
                        EntityWriter.writeInvite(invite, attr, fold, true);
                        setAttributes(inviteNode, attr);

                        item.put(inviteNode);
                    }
                    setChildren(sectionNode, item);

                    child.put(sectionNode);
                }
                setChildren(ticketNode, child);

                children.put(ticketNode);
            }
        }

        setChildren(node, children);
        return node;
    }
}
