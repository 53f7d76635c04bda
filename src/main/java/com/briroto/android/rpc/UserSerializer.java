/*
 * Converts users to and from keyed primitives and embeds each user's active ticket through
 * TicketSerializer. putUsers picks which users to send, and putUser writes a user's id, nickname,
 * optional avatar and ticket. readUsers and parseUser rebuild users, their tickets and their
 * avatar image on the receiving side.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GImagePrivate;
import com.briroto.android.lib.GTicketPrivate;
import com.briroto.android.lib.GUserPrivate;
import com.briroto.android.lib.LibFactory;

class UserSerializer
{
    public static void putUsers(GArray<GUser> users, GPrimitive target, boolean fullInfo) {
        int count = users.length();
        for (int i = 0; i < count; ++i) {
            GUser user = users.at(i);
            // A user for whom isSelf is true is left out. Others need an active ticket, and unless
            // fullInfo is set that ticket must also report isActive.
            if (!user.isSelf()) {
                GTicket ticket = user.getActive();
                if (null != ticket && (fullInfo || ticket.isActive())) {
                    GPrimitive record = CoreFactory.createPrimitive(2);
                    // Here fullInfo only widens which users are picked. Each record is written
                    // without the avatar, though putUser always writes the ticket itself with full
                    // info.
                    putUser(user, record, false);
                    target.put(record);
                }

            }
        }
    }

    public static void putUser(GUser user, GPrimitive target, boolean fullInfo) {
        String id = user.getId();
        if (!Helpers.isEmpty(id)) {
            target.put(Helpers.staticString("id"), id);
        }

        String name = user.getNickname();
        if (!Helpers.isEmpty(name)) {
            target.put(Helpers.staticString("name"), name);
        }

        if (fullInfo) {
            // The avatar drawable is encoded and stored under avatar; when encodeImage returns
            // null, the avatar key is left out.
            String avatar_base64 = ImageCodec.encodeImage(user.getAvatar().getDrawable());
            if (null != avatar_base64) {
                GPrimitive avatar_prim = CoreFactory.createPrimitive(2);
                ImageCodec.putImageData(avatar_base64, avatar_prim);
                target.put(Helpers.staticString("avatar"), avatar_prim);
            }
        }

        GTicket ticket = user.getActive();
        if (null != ticket) {
            // The one active ticket is wrapped in a one-element list under tickets, which
            // parseUser walks as a list.
            GPrimitive tickets_prim = CoreFactory.createPrimitive(1);
            GPrimitive ticket_prim = CoreFactory.createPrimitive(2);
            TicketSerializer.putTicket(ticket, ticket_prim, true);
            tickets_prim.put(ticket_prim);

            target.put(Helpers.staticString("tickets"), tickets_prim);
        }
    }

    public static void readUsers(GVector<GUser> vector, GPrimitive value) {
        if (null != value) {
            int count = value.size();
            for (int i = 0; i < count; ++i) {
                GPrimitive field = value.get(i);
                GUserPrivate new_user = LibFactory.createUser();
                parseUser(new_user, field);
                vector.addElement(new_user);
            }
        }
    }

    public static void parseUser(GUserPrivate ready_user, GPrimitive prim) {
        // ID
        ready_user.setId(prim.getString(Helpers.staticString("id")));

        // Name
        ready_user.setNicknameCore(prim.getString(Helpers.staticString("name")));

        // Tickets
        GPrimitive field = prim.get(Helpers.staticString("tickets"));
        if (null != field) {
            int count = field.size();
            for (int i = 0; i < count; ++i) {
                GPrimitive ticket_prim = field.get(i);
                // parseTicket's error result is not checked, so every ticket record is added to
                // the user, even one that failed partway.
                GTicketPrivate new_ticket = LibFactory.createTicket(true);
                TicketSerializer.parseTicket(new_ticket, ticket_prim);
                ready_user.addTicket(new_ticket);
            }
        }

        // Avatar
        field = prim.get(Helpers.staticString("avatar"));
        if (null != field) {
            // The image comes from the avatar's data key. When decodeImage returns null, the
            // user's existing avatar is kept; otherwise its drawable is replaced and its state set
            // to 2.
            GDrawable avatar = ImageCodec.decodeImage(field.getString(Helpers.staticString("data")));
            if (null != avatar) {
                GImagePrivate img = (GImagePrivate)ready_user.getAvatar();
                img.setDrawable(avatar);
                img.setState(2);
            }
        }
    }
}
