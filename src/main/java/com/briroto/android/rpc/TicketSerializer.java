/*
 * Converts tickets, invites and places to and from keyed primitives for the RPC messages. The put
 * methods write only fields that hold a value, and their short overloads supply defaults: inactive
 * tickets included, no full info, no extension. The parse methods check required keys and types
 * and return an error string on the first problem, or null on success. putTicket nests places and
 * invites through putPlace and putInvite, and parseTicket reads them back through parsePlace and
 * parseInvite, so key names must match across both halves.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.BrirotoTools;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GInvitePrivate;
import com.briroto.android.lib.GPlacePrivate;
import com.briroto.android.lib.GTicketPrivate;
import com.briroto.android.lib.LibFactory;
import com.briroto.android.lib.Primitive;
import com.briroto.android.lib.TicketCode;

class TicketSerializer
{
    /**
     * Includes inactive tickets and leaves out full info.
     */
    public static void putTickets(GArray<GTicket> tickets, GPrimitive target) {
        putTickets(tickets, target, true, false);
    }

    /**
     * When includeInactive is false, tickets whose isActive is false are skipped. The rest are
     * appended as keyless records in array order.
     */
    public static void putTickets(GArray<GTicket> tickets, GPrimitive target, boolean includeInactive, boolean fullInfo) {
        int count = tickets.length();
        for (int i = 0; i < count; ++i) {
            GTicket ticket = tickets.at(i);
            if (includeInactive || ticket.isActive()) {
                GPrimitive record = CoreFactory.createPrimitive(2);
                putTicket(ticket, record, fullInfo);
                target.put(record);
            }
        }
    }

    public static void putTicket(GTicket ticket, GPrimitive target) {
        putTicket(ticket, target, false);
    }

    public static void putTicket(GTicket ticket, GPrimitive target, boolean fullInfo) {
        putTicket(ticket, target, fullInfo, 0);
    }

    /**
     * duration and state are always written. Name, message and id are left out when empty, and
     * source and code when null. extend_for is written only when nonzero, and the shorter
     * overloads pass 0, so they never send it.
     */
    public static void putTicket(GTicket ticket, GPrimitive target, boolean fullInfo, long extend_for) {
        // Duration
        target.put(Helpers.staticString("duration"), ticket.getDuration());

        // Name
        String name = ((GTicketPrivate)ticket).getName();
        if (!Helpers.isEmpty(name)) {
            target.put(Helpers.staticString("name"), name);
        }

        // Message
        String message = ticket.getMessage();
        if (!Helpers.isEmpty(message)) {
            target.put(Helpers.staticString("message"), message);
        }

        // Destination
        GPlace destination = ticket.getDestination();
        // The destination goes in as a nested primitive under destination, in the same layout
        // putDestinations uses for each place.
        if (null != destination) {
            GPrimitive destinationPrim = new Primitive(2);
            putPlace(destination, destinationPrim);
            target.put(Helpers.staticString("destination"), destinationPrim);
        }

        // Id
        String id = ticket.getId();
        if (!Helpers.isEmpty(id)) {
            target.put(Helpers.staticString("id"), id);
        }

        if (0 != extend_for) {
            target.put(Helpers.staticString("extend_for"), extend_for);
        }

        // Invites
        GArray<GInvite> invites = ticket.getInvites();
        int icount = invites.length();
        // The invites key is left out when the ticket has no invites, and parseTicket requires
        // that key. So such a ticket, read back, returns INVALID_INVITES.
        if (icount > 0) {
            GPrimitive invitesPrim = new Primitive(1);
            for (int i = 0; i < icount; ++i) {
                GInvite invite = invites.at(i);
                GPrimitive invitePrim = new Primitive(2);
                putInvite(invite, invitePrim, fullInfo);
                invitesPrim.put(invitePrim);
            }
            target.put(Helpers.staticString("invites"), invitesPrim);
        }

        // State
        if (ticket.isActive()) {
            target.put(Helpers.staticString("state"), Helpers.staticString("active"));
            // With full info, an active ticket also gets start_time and end_time, and id is
            // written again here even when empty, replacing any earlier id entry.
            if (fullInfo) {
                target.put(Helpers.staticString("id"), ticket.getId());
                target.put(Helpers.staticString("start_time"), ticket.getStartTime());
                target.put(Helpers.staticString("end_time"), ticket.getExpireTime());
            }
        }
        else {
            target.put(Helpers.staticString("state"), Helpers.staticString("expired"));
        }

        // Source
        String source = ((GTicketPrivate)ticket).getSource();
        // Source and code are checked only for null, so empty strings are still sent.
        if (null != source) {
            target.put(Helpers.staticString("source"), source);
        }

        // Code
        String code = ticket.getCode();
        if (null != code) {
            target.put(Helpers.staticString("code"), code);
        }
    }

    public static void putInvite(GInvite invite, GPrimitive prim) {
        putInvite(invite, prim, false);
    }

    /**
     * type is always written, as the string form of the invite's enum value. Subtype, name and
     * address are written when non-empty. code, viewers, viewing and last_view are written only
     * with fullInfo.
     */
    public static void putInvite(GInvite invite, GPrimitive prim, boolean fullInfo) {
        // Type
        prim.put(Helpers.staticString("type"), BrirotoTools.inviteTypeEnumToString(invite.getType()));

        // Subtype
        String subtype = invite.getSubtype();
        if (!Helpers.isEmpty(subtype)) {
            prim.put(Helpers.staticString("subtype"), subtype);
        }

        // Name
        String name = invite.getName();
        if (!Helpers.isEmpty(name)) {
            prim.put(Helpers.staticString("name"), name);
        }

        // Address
        String address = invite.getAddress();
        if (!Helpers.isEmpty(address)) {
            prim.put(Helpers.staticString("address"), address);
        }

        // Full Info
        if (fullInfo) {
            // Code
            String code = invite.getCode();
            if (!Helpers.isEmpty(code)) {
                prim.put(Helpers.staticString("code"), code);
            }

            // Viewers
            prim.put(Helpers.staticString("viewers"), invite.getViewers());

            // Viewing
            prim.put(Helpers.staticString("viewing"), invite.getViewing());

            // Last view
            prim.put(Helpers.staticString("last_view"), invite.getLastViewTime());
        }
    }

    /**
     * lat and lon are always written, name only when non-empty. parsePlace requires all three
     * keys, so a place with an empty name is rejected when read back.
     */
    public static void putPlace(GPlace place, GPrimitive prim) {
        prim.put(Helpers.staticString("lat"), place.getLatitude());
        prim.put(Helpers.staticString("lon"), place.getLongitude());
        String name = place.getName();
        if (!Helpers.isEmpty(name)) {
            prim.put(Helpers.staticString("name"), name);
        }
    }

    /**
     * parseTicket's error result is not checked here, so every record yields a ticket, possibly
     * only partly filled. Records are read by index in order.
     */
    public static void readTickets(GVector<GTicket> vector, GPrimitive value) {
        if (null != value) {
            int count = value.size();
            for (int i = 0; i < count; ++i) {
                GPrimitive field = value.get(i);
                GTicketPrivate new_ticket = LibFactory.createTicket(false);
                parseTicket(new_ticket, field);
                vector.addElement(new_ticket);
            }
        }
    }

    /**
     * When duration is present it must be an integer from 0 up to the configured maximum, or the
     * ticket is left untouched. For example, with a maximum of 3600000, 3600001 returns
     * INVALID_DURATION and -1 does too. A missing duration skips this check and goes straight to
     * parseTicket.
     */
    public static String validateAndParseTicket(/* in-out */ GTicketPrivate ticket, GPrimitive prim, GBriroto briroto) {
        if (prim.hasKey(Helpers.staticString("duration"))) {
            if (!prim.get(Helpers.staticString("duration")).isLong() || prim.getDouble(Helpers.staticString("duration")) < 0
                    || prim.getDouble(Helpers.staticString("duration")) > briroto.getConfig().getMaximumTicketDuration()) {
                return RpcErrors.INVALID_DURATION();
            }
        }

        return TicketSerializer.parseTicket(ticket, prim);
    }

    public static String parseTicket(/* in-out */ GTicketPrivate ticket, GPrimitive prim) {
        // A present code must decode from base32 to a nonzero value; a decoded 0 is treated as
        // invalid.
        if (prim.hasKey(Helpers.staticString("code")) && 0 == TicketCode.base32ToLong(prim.getString(Helpers.staticString("code")))) {
            return RpcErrors.INVALID_CODE();
        }

        if (prim.hasKey(Helpers.staticString("source"))) {
            if (!prim.get(Helpers.staticString("source")).isString()) {
                return RpcErrors.INVALID_SOURCE();
            }
        }

        if (prim.hasKey(Helpers.staticString("message"))) {
            if (!prim.get(Helpers.staticString("message")).isString()) {
                return RpcErrors.INVALID_MESSAGE();
            }
        }

        // Name
        ticket.setName(prim.getString(Helpers.staticString("name")));

        // Duration
        ticket.setDuration((int)prim.getLong(Helpers.staticString("duration")));

        // Message
        ticket.setMessage(prim.getString(Helpers.staticString("message")));

        // Destination
        GPrimitive field = prim.get(Helpers.staticString("destination"));
        // destination is optional, but when present it must pass parsePlace, or the whole parse
        // fails with INVALID_DESTINATION.
        if (null != field) {
            GPlacePrivate dest = (GPlacePrivate)BrirotoFactory.createPlace(0.0, 0.0, null);
            if (null == parsePlace(dest, field)) {
                ticket.setDestination(dest);
            }
            else {
                return RpcErrors.INVALID_DESTINATION();
            }
        }

        // Invites
        field = prim.get(Helpers.staticString("invites"));
        // invites is required but may be an empty list. Invites are added one at a time, so a
        // failure partway through leaves the earlier invites on the ticket, along with the name,
        // duration, message and destination already set.
        if (null != field) {
            int count = field.size();
            for (int i = 0; i < count; ++i) {
                GPrimitive iprim = field.get(i);
                GInvitePrivate inv = (GInvitePrivate)BrirotoFactory.createInvite(6, null, null);
                if (null == parseInvite(inv, iprim)) {
                    ticket.addInvite(inv);
                }
                else {
                    return RpcErrors.INVALID_INVITE();
                }
            }
        } else {
            return RpcErrors.INVALID_INVITES();
        }

        // Ticket State
        ticket.setState((int)prim.getLong(Helpers.staticString("state")));
        // State, times, source, id and code are read without presence checks, and only after every
        // check above has passed.
        ticket.setStartTime(prim.getLong(Helpers.staticString("start_time")));
        ticket.setExpireTime(prim.getLong(Helpers.staticString("end_time")), true);
        ticket.setSource(prim.getString(Helpers.staticString("source")));
        ticket.setId(prim.getString(Helpers.staticString("id")));
        ticket.setCode(prim.getString(Helpers.staticString("code")));
        return null;
    }

    /**
     * The place is changed only when lat, lon and name all exist; otherwise it keeps its prior
     * values and INVALID_DESTINATION is returned.
     */
    public static String parsePlace(/* in-out */ GPlacePrivate dest, GPrimitive prim) {
        if (!prim.hasKey(Helpers.staticString("lat")) || !prim.hasKey(Helpers.staticString("lon")) || !prim.hasKey(Helpers.staticString("name"))) {
            return RpcErrors.INVALID_DESTINATION();
        }

        dest.setLocation(prim.getDouble(Helpers.staticString("lat")), prim.getDouble(Helpers.staticString("lon")));
        dest.setName(prim.getString(Helpers.staticString("name")));
        return null;
    }

    public static String parseInvite(/* in-out */ GInvitePrivate inv, GPrimitive prim) {
        // type is required for every invite.
        if (!prim.hasKey(Helpers.staticString("type"))) {
            return RpcErrors.INVALID_INVITE();
        }

        // Name and address are required unless the invite type is 9
        if ((!prim.hasKey(Helpers.staticString("name")) || !prim.hasKey(Helpers.staticString("address")))
                && !prim.getString(Helpers.staticString("type")).equals(BrirotoTools.inviteTypeEnumToString(9))) {
            return RpcErrors.INVALID_INVITE();
        }

        // Type
        inv.setType(BrirotoTools.inviteTypeStringToEnum(prim.getString(Helpers.staticString("type"))));

        // Subtype
        inv.setSubtype(prim.getString(Helpers.staticString("subtype")));

        // Name
        inv.setName(prim.getString(Helpers.staticString("name")));

        // Address
        inv.setAddress(prim.getString(Helpers.staticString("address")));

        // Code
        if (prim.hasKey(Helpers.staticString("code"))) {
            // The full-info fields are optional and set only when present. An invite written
            // without fullInfo keeps whatever values these fields had when it was created.
            inv.setCode(prim.getString(Helpers.staticString("code")));
        }

        // Viewers
        if (prim.hasKey(Helpers.staticString("viewers"))) {
            inv.setViewers((int)prim.getLong(Helpers.staticString("viewers")));
        }

        // Viewing
        if (prim.hasKey(Helpers.staticString("viewing"))) {
            inv.setViewing((int)prim.getLong(Helpers.staticString("viewing")));
        }

        // Last view
        if (prim.hasKey(Helpers.staticString("last_view"))) {
            inv.setLastViewTime(prim.getLong(Helpers.staticString("last_view")));
        }

        return null;
    }
}
