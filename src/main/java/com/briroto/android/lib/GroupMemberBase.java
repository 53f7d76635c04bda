/*
 * Holds one group member's user id, invite code, user and ticket. The user is reference counted:
 * the two-argument constructor and setUser add a reference to the new user and setUser drops one
 * from the old, so a member holds at most one reference. setTicket carries track history from the
 * old ticket into the new one before detaching the old ticket from its user.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;

class GroupMemberBase implements GGroupMemberPrivate {
    protected String userId;
    protected String inviteCode;
    protected GUser   user;
    protected GTicket ticket;

    public GroupMemberBase() {
    }

    public GroupMemberBase(GUser user, GTicket ticket) {
        this.user   = user;
        this.ticket = ticket;
        if (this.user != null) {
            // hold a reference on the user
            ((GUserPrivate) this.user).addReference();
        }
    }

    @Override
    public GUser getUser() {
        return user;
    }

    @Override
    public GTicket getTicket() {
        return ticket;
    }

    @Override
    public GInvite getInvite() {
        return null;
    }

    @Override
    public void setUserId(String id) {
        userId = id;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public void setInviteCode(String code) {
        inviteCode = code;
    }

    @Override
    public String getInviteCode() {
        return inviteCode;
    }

    @Override
    public void setUser(GUser member) {
        if (user != null) {
            ((GUserPrivate) user).removeReference();
        }
        user = member;
        if (user != null) {
            ((GUserPrivate) user).addReference();
        }
    }

    @Override
    public void setTicket(GTicket newTicket, long eventTimestamp) {
        // History is merged only when both tickets exist, the old ticket's state is not 64 and it
        // still has a briroto. The new track merges the old one at eventTimestamp, is trimmed to
        // the configured trim length, and has its new-location list cleared.
        if ((null != newTicket) && (null != ticket)) {
            // we discard all of our old locations if expired
            int state = ticket.getState();
            if (64 != state) {
                // still have briroto...
                GBriroto briroto = ((GTicketPrivate) ticket).getBriroto();
                if (briroto != null) {
                    // carry the old track points over to the new ticket
                    GTrackPrivate newTrack = (GTrackPrivate) newTicket.getTrack();
                    GTrackPrivate oldTrack = (GTrackPrivate) ticket.getTrack();

                    long trackTrimLength = briroto.getConfig().getTrackTrimLength();
                    newTrack.merge(oldTrack, eventTimestamp);
                    newTrack.trim(eventTimestamp, false, trackTrimLength);
                    newTrack.setNewLocations(null);
                }
            }
        }

        // Detaching runs after the merge, which reads the old track; a self user keeps its old
        // ticket attached.
        if ((ticket != null) && (user != null)) {
            GUserPrivate userPrivate = (GUserPrivate) user;
            if (!userPrivate.isSelf()) {
                // unbind listeners and detach the old ticket from the user
                CommonSink.removeAllListeners(ticket);
                userPrivate.removeTicket((GTicketPrivate) ticket);
            }
        }
        ticket = newTicket;
    }
}
