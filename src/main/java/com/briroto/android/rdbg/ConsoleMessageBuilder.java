/*
 * Builds console message objects for the remote debugger, each with text, source "console-api" and
 * a level entry. Plain text gets a level picked from its numeric type. Formatted events are
 * rendered to text by EventsFormatter and always carry level debug. User-ticket and ticket-request
 * entities are written by EntityWriter into a fresh root node, and that node is serialized to JSON
 * to become the text, at level log.
 */
package com.briroto.android.rdbg;

import com.briroto.android.api.GUserTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.EventsFormatter;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.json.JsonSerializer;

class ConsoleMessageBuilder
{
    public static GPrimitive buildConsoleMessage(String text, int type)
    {
        GPrimitive node = CoreFactory.createPrimitive(2);

        node.put(Helpers.staticString("text"), text);
        node.put(Helpers.staticString("source"), Helpers.staticString("console-api"));

        // map the log type to a console level
        String level;
        // Types 3, 4, 5 and 6 give debug, warning, error and error; every other value, such as 2
        // or 7, falls through to log.
        switch (type)
        {
            case 3:
                level = Helpers.staticString("debug");
                break;

            case 4:
                level = Helpers.staticString("warning");
                break;

            case 5:
            case 6:
                level = Helpers.staticString("error");
                break;

            default:
                level = Helpers.staticString("log");
                break;
        }

        node.put(Helpers.staticString("level"), level);
        return node;
    }

    /**
     * The level here is fixed at debug whatever type is, so type only steers the text that
     * EventsFormatter produces.
     */
    public static GPrimitive buildFormattedMessage(int type, int icon, Object data)
    {
        GPrimitive node = CoreFactory.createPrimitive(2);

        String text = EventsFormatter.format(null, type, icon, data);

        node.put(Helpers.staticString("text"), text);
        node.put(Helpers.staticString("source"), Helpers.staticString("console-api"));
        node.put(Helpers.staticString("level"), Helpers.staticString("debug"));
        return node;
    }

    /**
     * The expand and briroto arguments are not used; the entity is always written expanded and
     * folded, then serialized to JSON text.
     */
    public static GPrimitive buildUserTicketMessage(GUserTicket ut, boolean expand, GBrirotoPrivate briroto)
    {
        GPrimitive message = CoreFactory.createPrimitive(2);
        GPrimitive root = CoreFactory.createPrimitive(2);

        EntityWriter.writeUserTicket(ut, root, true, true);

        String text = JsonSerializer.toString(root);

        message.put(Helpers.staticString("text"), text);
        message.put(Helpers.staticString("source"), Helpers.staticString("console-api"));
        message.put(Helpers.staticString("level"), Helpers.staticString("log"));
        return message;
    }

    /**
     * Same shape as the user-ticket message, but writeTicketRequest stores the ticket under
     * "request" instead of "ticket", and the folded invite code is written as alternating key and
     * value entries.
     */
    public static GPrimitive buildTicketRequestMessage(GUserTicket ut, boolean expand, GBrirotoPrivate briroto)
    {
        GPrimitive message = CoreFactory.createPrimitive(2);
        GPrimitive root = CoreFactory.createPrimitive(2);
        EntityWriter.writeTicketRequest(ut, root, true, true);

        String text = JsonSerializer.toString(root);

        message.put(Helpers.staticString("text"), text);
        message.put(Helpers.staticString("source"), Helpers.staticString("console-api"));
        message.put(Helpers.staticString("level"), Helpers.staticString("log"));
        return message;
    }
}
