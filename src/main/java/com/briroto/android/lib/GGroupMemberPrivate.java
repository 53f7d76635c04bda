/*
 * Setters and getters for a group member's user ID, user, invite code and ticket. The ticket is
 * set together with a long refresh hint.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GGroupMember;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;

public interface GGroupMemberPrivate extends GGroupMember
{
    public void setUserId(String userId);
    public void setUser(GUser user);
    public void setTicket(GTicket ticket, long refreshHint);
    public String getInviteCode();
    public String getUserId();

    void setInviteCode(String inviteCode);
}
