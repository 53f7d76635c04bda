/*
 * Declares a user: id, nickname and avatar, location, all tickets and the active ones, lookup of a
 * ticket by invite code, and encoding into a GPrimitive. Nickname and avatar edits report a
 * boolean result.
 */
package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;

/**
 * A user: self or a user whose tickets are watched.
 */
public interface GUser extends GEventSink {
    public void encode(GPrimitive dst, int flags);
    public GTicket findTicketByInviteCode(String code);
    /**
     * getActive and getActiveStandalone are two separate views of an active ticket; callers pick
     * the one they need.
     */
    public GTicket getActive();
    public GTicket getActiveStandalone();
    public GImage getAvatar();
    public String getId();
    public GLocation getLocation();
    public String getNickname();
    public GArray<GTicket> getTickets();
    public boolean isSelf();
    public void orderChanged();
    public boolean setAvatar(GDrawable drawable);
    public boolean setNickname(String nickname);
    public boolean stopWatching();
}
