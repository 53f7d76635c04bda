/*
 * Writes platform entities (users, platform settings, tickets, invites, places, locations and
 * user-ticket pairs) into a GPrimitive node, for the debugger's DOM attributes and console
 * messages. Each method has two layouts, chosen by its flat or fold flag. When the flag is set,
 * each field becomes two single-argument puts in a row, the key and then the value, with numbers
 * turned into strings by Helpers.toString. When it is clear, each field is one keyed put that
 * keeps numbers as numbers. Optional strings are skipped when Helpers.isEmpty reports them empty,
 * so absent fields leave no key at all.
 */
package com.briroto.android.rdbg;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.api.GUserTicket;
import com.briroto.android.api.BrirotoTools;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GPlacePrivate;
import com.briroto.android.lib.GTicketPrivate;

class EntityWriter
{
    /**
     * Writes only id and name, the name taken from the nickname; a user with both empty leaves
     * node unchanged. For example, folded id "u1" and nickname "Ann" append "id", "u1", "name",
     * "Ann".
     */
    public static void writeUser(GUser user, GPrimitive node, boolean flat)
    {
        String str = user.getId();
        if (!Helpers.isEmpty(str))
        {
            if (flat)
            {
                // In flat mode the key and value are two puts in a row; splitting or reordering
                // them would pair every later key with the wrong value.
                node.put(Helpers.staticString("id"));
                node.put(str);
            }
            else
            {
                node.put(Helpers.staticString("id"), str);
            }
        }

        str = user.getNickname();
        if (!Helpers.isEmpty(str))
        {
            if (flat)
            {
                node.put(Helpers.staticString("name"));
                node.put(str);
            }
            else
            {
                node.put(Helpers.staticString("name"), str);
            }
        }
    }

    /**
     * baseUrl and apiKey appear only when non-empty, but isAccountSharingEnabled is always
     * written.
     */
    public static void writeBriroto(GBrirotoPrivate briroto, GPrimitive node, boolean flat)
    {
        String str = briroto.getBaseUrl();
        if (!Helpers.isEmpty(str))
        {
            if (flat)
            {
                node.put(Helpers.staticString("baseUrl"));
                node.put(str);
            }
            else
            {
                node.put(Helpers.staticString("baseUrl"), str);
            }
        }

        str = briroto.getApiKey();
        if (!Helpers.isEmpty(str))
        {
            if (flat)
            {
                node.put(Helpers.staticString("apiKey"));
                node.put(str);
            }
            else
            {
                node.put(Helpers.staticString("apiKey"), str);
            }
        }

        // The boolean is stored as 1 or 0 rather than true or false, so both layouts carry a
        // number or its string.
        long num = briroto.isAccountSharingEnabled() ? 1 : 0;
        if (flat)
        {
            node.put(Helpers.staticString("isAccountSharingEnabled"));
            node.put(Helpers.toString(num));
        }
        else
        {
            node.put(Helpers.staticString("isAccountSharingEnabled"), num);
        }
    }

    /**
     * duration and state are always written; name and message appear only when non-empty. fold
     * picks the layout, while expand adds id, start_time and end_time, and only for an active
     * ticket. For example, an active ticket with both flags set gives "duration", its string,
     * "state", "active", "id", the id, then both times as strings.
     */
    public static void writeTicket(GTicket ticket, GPrimitive node, boolean expand, boolean fold)
    {
        long num = ticket.getDuration();
        // duration is written before any check, so even a zero duration appears.
        if (fold)
        {
            node.put(Helpers.staticString("duration"));
            node.put(Helpers.toString(num));
        }
        else
        {
            node.put(Helpers.staticString("duration"), num);
        }

        // getName is reached through a cast to GTicketPrivate, so a ticket of any other type
        // throws ClassCastException here.
        String str = ((GTicketPrivate)ticket).getName();
        if (!Helpers.isEmpty(str))
        {
            if (fold)
            {
                node.put(Helpers.staticString("name"));
                node.put(str);
            }
            else
            {
                node.put(Helpers.staticString("name"), str);
            }
        }

        str = ticket.getMessage();
        if (!Helpers.isEmpty(str))
        {
            if (fold)
            {
                node.put(Helpers.staticString("message"));
                node.put(str);
            }
            else
            {
                node.put(Helpers.staticString("message"), str);
            }
        }

        // "state" follows the ticket's real state; id and times of an active ticket are written
        // only when expand is set.
        if (ticket.isActive())
        {
            if (fold)
            {
                node.put(Helpers.staticString("state"));
                node.put(Helpers.staticString("active"));
                if (expand)
                {
                    node.put(Helpers.staticString("id"));
                    node.put(ticket.getId());
                    // start_time and end_time come from getStartTime and getExpireTime, converted
                    // to strings in this layout.
                    node.put(Helpers.staticString("start_time"));
                    node.put(Helpers.toString(ticket.getStartTime()));
                    node.put(Helpers.staticString("end_time"));
                    node.put(Helpers.toString(ticket.getExpireTime()));
                }
            }
            else
            {
                node.put(Helpers.staticString("state"), Helpers.staticString("active"));
                if (expand)
                {
                    node.put(Helpers.staticString("id"), ticket.getId());
                    node.put(Helpers.staticString("start_time"), ticket.getStartTime());
                    node.put(Helpers.staticString("end_time"), ticket.getExpireTime());
                }
            }
        }
        else
        {
            if (fold)
            {
                node.put(Helpers.staticString("state"));
                node.put(Helpers.staticString("expired"));
            }
            else
            {
                node.put(Helpers.staticString("state"), Helpers.staticString("expired"));
            }
        }
    }

    /**
     * type is always written, as the string BrirotoTools.inviteTypeEnumToString gives for the
     * invite's enum; name and address follow only when non-empty.
     */
    public static void writeInvite(GInvite invite, GPrimitive node, boolean expand, boolean fold)
    {
        if (fold)
        {
            node.put(Helpers.staticString("type"));
            node.put(BrirotoTools.inviteTypeEnumToString(invite.getType()));
        }
        else
        {
            node.put(Helpers.staticString("type"), BrirotoTools.inviteTypeEnumToString(invite.getType()));
        }

        String str = invite.getName();
        if (!Helpers.isEmpty(str))
        {
            if (fold)
            {
                node.put(Helpers.staticString("name"));
                node.put(str);
            }
            else
            {
                node.put(Helpers.staticString("name"), str);
            }
        }

        str = invite.getAddress();
        if (!Helpers.isEmpty(str))
        {
            if (fold)
            {
                node.put(Helpers.staticString("address"));
                node.put(str);
            }
            else
            {
                node.put(Helpers.staticString("address"), str);
            }
        }

        // expand gates both the code and the two counters; with it clear, an invite shows only
        // type, name and address. viewers and last_view are written even when zero.
        if (expand)
        {
            str = invite.getCode();
            if (!Helpers.isEmpty(str))
            {
                if (fold)
                {
                    node.put(Helpers.staticString("code"));
                    node.put(str);
                }
                else
                {
                    node.put(Helpers.staticString("code"), str);
                }
            }

            long viewers = invite.getViewers();
            long lastViewTime = invite.getLastViewTime();
            if (fold)
            {
                node.put(Helpers.staticString("viewers"));
                node.put(Helpers.toString(viewers));
                node.put(Helpers.staticString("last_view"));
                node.put(Helpers.toString(lastViewTime));
            }
            else
            {
                node.put(Helpers.staticString("viewers"), viewers);
                node.put(Helpers.staticString("last_view"), lastViewTime);
            }
        }
    }

    /**
     * lat and lon are always written: when folded they go through Helpers.toString with the
     * argument 6, otherwise they stay doubles. name, addressLine1 and addressLine2 follow only
     * when non-empty. The address lines need the place to be a GPlacePrivate because of the casts.
     */
    public static void writePlace(GPlace place, GPrimitive node, boolean fold)
    {
        if (fold)
        {
            node.put(Helpers.staticString("lat"));
            node.put(Helpers.toString(place.getLatitude(), 6));
            node.put(Helpers.staticString("lon"));
            node.put(Helpers.toString(place.getLongitude(), 6));
        }
        else
        {
            node.put(Helpers.staticString("lat"), place.getLatitude());
            node.put(Helpers.staticString("lon"), place.getLongitude());
        }

        String str = place.getName();
        if (!Helpers.isEmpty(str))
        {
            if (fold)
            {
                node.put(Helpers.staticString("name"));
                node.put(str);
            }
            else
            {
                node.put(Helpers.staticString("name"), str);
            }
        }

        str = ((GPlacePrivate)place).getAddressLine1();
        if (!Helpers.isEmpty(str))
        {
            if (fold)
            {
                node.put(Helpers.staticString("addressLine1"));
                node.put(str);
            }
            else
            {
                node.put(Helpers.staticString("addressLine1"), str);
            }
        }

        str = ((GPlacePrivate)place).getAddressLine2();
        if (!Helpers.isEmpty(str))
        {
            if (fold)
            {
                node.put(Helpers.staticString("addressLine2"));
                node.put(str);
            }
            else
            {
                node.put(Helpers.staticString("addressLine2"), str);
            }
        }
    }

    /**
     * lat and lon are always written; every other field is written only when its has check is
     * true, so a location with only coordinates yields just lat and lon. Folded doubles other than
     * the coordinates use Helpers.toString with the argument 4.
     */
    public static void writeLocation(GLocation loc, GPrimitive node, boolean fold)
    {
        if (fold)
        {
            node.put(Helpers.staticString("lat"));
            node.put(Helpers.toString(loc.getLatitude(), 6));
            node.put(Helpers.staticString("lon"));
            node.put(Helpers.toString(loc.getLongitude(), 6));
        }
        else
        {
            node.put(Helpers.staticString("lat"), loc.getLatitude());
            node.put(Helpers.staticString("lon"), loc.getLongitude());
        }

        double num;

        // When folded, provider goes through Helpers.toString like the numbers; otherwise it is
        // stored as getProvider returns it.
        if (loc.hasProvider())
        {
            if (fold)
            {
                node.put(Helpers.staticString("provider"));
                node.put(Helpers.toString(loc.getProvider()));
            }
            else
            {
                node.put(Helpers.staticString("provider"), loc.getProvider());
            }
        }

        if (loc.hasAltitude())
        {
            num = loc.getAltitude();
            if (fold)
            {
                node.put(Helpers.staticString("altitude"));
                node.put(Helpers.toString(num, 4));
            }
            else
            {
                node.put(Helpers.staticString("altitude"), num);
            }
        }

        if (loc.hasBearing())
        {
            num = loc.getBearing();
            if (fold)
            {
                node.put(Helpers.staticString("bearing"));
                node.put(Helpers.toString(num, 4));
            }
            else
            {
                node.put(Helpers.staticString("bearing"), num);
            }
        }

        if (loc.hasSpeed())
        {
            num = loc.getSpeed();
            if (fold)
            {
                node.put(Helpers.staticString("speed"));
                node.put(Helpers.toString(num, 4));
            }
            else
            {
                node.put(Helpers.staticString("speed"), num);
            }
        }

        if (loc.hasHAccuracy())
        {
            num = loc.getHAccuracy();
            if (fold)
            {
                node.put(Helpers.staticString("h_accuracy"));
                node.put(Helpers.toString(num, 4));
            }
            else
            {
                node.put(Helpers.staticString("h_accuracy"), num);
            }
        }

        if (loc.hasVAccuracy())
        {
            num = loc.getVAccuracy();
            if (fold)
            {
                node.put(Helpers.staticString("v_accuracy"));
                node.put(Helpers.toString(num, 4));
            }
            else
            {
                node.put(Helpers.staticString("v_accuracy"), num);
            }
        }

        // time is a long and, when folded, uses the one-argument Helpers.toString rather than the
        // form with an extra argument that the doubles use.
        if (loc.hasTime())
        {
            long tstamp = loc.getTime();
            if (fold)
            {
                node.put(Helpers.staticString("time"));
                node.put(Helpers.toString(tstamp));
            }
            else
            {
                node.put(Helpers.staticString("time"), tstamp);
            }
        }
    }

    /**
     * Adds up to three entries in this order: from, holding the user written by writeUser; invite,
     * only when the ticket has a code; and ticket, holding the output of writeTicket. fold sets
     * the layout of node and of the nested user and ticket.
     */
    public static void writeUserTicket(GUserTicket ut, GPrimitive node, boolean expand, boolean fold)
    {
        //
        // create and fill from entry
        //
        GPrimitive elem = CoreFactory.createPrimitive(2);
        // writeUser gets fold as its flat flag, so the nested user uses the same layout as node.
        EntityWriter.writeUser(ut.getUser(), elem, fold);
        if (fold)
        {
            node.put(Helpers.staticString("from"));
            node.put(elem);
        }
        else
        {
            node.put(Helpers.staticString("from"), elem);
        }

        //
        // add invite if present
        //
        String code = ut.getTicket().getCode();
        // Only null skips the invite, so unlike the isEmpty checks elsewhere, an empty code is
        // still written. Inside elem the code is always a keyed entry, whatever fold is.
        if (code != null)
        {
            elem = CoreFactory.createPrimitive(2);
            elem.put(Helpers.staticString("code"), code);
            if (fold)
            {
                node.put(Helpers.staticString("invite"));
                node.put(elem);
            }
            else
            {
                node.put(Helpers.staticString("invite"), elem);
            }
        }

        //
        // create and fill ticket entry
        //
        elem = CoreFactory.createPrimitive(2);
        // expand reaches only writeTicket; the user is written the same way whatever expand is.
        EntityWriter.writeTicket(ut.getTicket(), elem, expand, fold);
        if (fold)
        {
            node.put(Helpers.staticString("ticket"));
            node.put(elem);
        }
        else
        {
            node.put(Helpers.staticString("ticket"), elem);
        }
    }

    /**
     * Follows the same order as writeUserTicket, from, then the optional invite, then the ticket,
     * but the ticket goes under request. The invite's code follows fold like every other field.
     */
    public static void writeTicketRequest(GUserTicket ut, GPrimitive node, boolean expand, boolean fold)
    {
        //
        // create and fill "from" entry
        //
        GPrimitive elem = CoreFactory.createPrimitive(2);
        EntityWriter.writeUser(ut.getUser(), elem, fold);
        if (fold)
        {
            node.put(Helpers.staticString("from"));
            node.put(elem);
        }
        else
        {
            node.put(Helpers.staticString("from"), elem);
        }

        //
        // add invite if present
        //
        String code = ut.getTicket().getCode();
        if (code != null)
        {
            elem = CoreFactory.createPrimitive(2);
            if (fold)
            {
                elem.put(Helpers.staticString("code"));
                elem.put(code);

                node.put(Helpers.staticString("invite"));
                node.put(elem);
            }
            else
            {
                elem.put(Helpers.staticString("code"), code);
                node.put(Helpers.staticString("invite"), elem);
            }
        }

        //
        // create and fill "request" entry
        //
        elem = CoreFactory.createPrimitive(2);
        EntityWriter.writeTicket(ut.getTicket(), elem, expand, fold);
        if (fold)
        {
            node.put(Helpers.staticString("request"));
            node.put(elem);
        }
        else
        {
            node.put(Helpers.staticString("request"), elem);
        }
    }
}
