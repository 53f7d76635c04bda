/*
 * Builds the DOM replies for the remote debugger: a DOM.documentUpdated event with null params,
 * and the reply to a document request. That reply echoes the request id, sets error to null and
 * returns result.root, a #document node. The root's three children come from DomNodeBuilder in
 * this order: platform properties, users list, recent tickets.
 */
package com.briroto.android.rdbg;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;

class DomResponseBuilder
{
    public static GPrimitive buildDocumentUpdatedEvent()
    {
        GPrimitive result = CoreFactory.createPrimitive(2);
        result.put(Helpers.staticString("method"), Helpers.staticString("DOM.documentUpdated"));
        result.putNull(Helpers.staticString("params"));
        return result;
    }

    public static GPrimitive buildDocumentResponse(GPrimitive msg, GBrirotoPrivate briroto)
    {
        // The reply carries the request's id so the client can match it to its request.
        long id = msg.getLong(Helpers.staticString("id"));

        GPrimitive result = CoreFactory.createPrimitive(2);
        result.put(Helpers.staticString("id"), id);
        result.putNull(Helpers.staticString("error"));

        GPrimitive res = CoreFactory.createPrimitive(2);
        GPrimitive doc = CoreFactory.createPrimitive(2);

        DomNodeBuilder.setNodeName(doc, Helpers.staticString("#document"));
        DomNodeBuilder.setNodeId(doc, 0);
        DomNodeBuilder.setNodeType(doc, RDbgConstants.DOM_NODE_TYPE_DOCUMENT);

        GPrimitive child;
        GPrimitive children = CoreFactory.createPrimitive(1);

        child = DomNodeBuilder.buildPlatformProperties(briroto);
        children.put(child);

        child = DomNodeBuilder.buildUsersList(briroto);
        children.put(child);

        // expand true lists every ticket, not only the active ones; fold true makes the ticket
        // attributes include ids and times.
        child = DomNodeBuilder.buildRecentTickets(briroto, true, true);
        children.put(child);

        DomNodeBuilder.setChildren(doc, children);
        res.put(Helpers.staticString("root"), doc);

        result.put(Helpers.staticString("result"), res);
        return result;
    }
}
