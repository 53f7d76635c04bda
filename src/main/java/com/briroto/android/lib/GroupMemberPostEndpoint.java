/*
 * Posts a group member change as a ticket merge request and, if the request fails, removes that
 * member from the local group again before reporting false.
 */
package com.briroto.android.lib;

class GroupMemberPostEndpoint extends TicketMergeRequest
{
    protected GGroupPrivate _group = null;
    protected GGroupMemberPrivate _member = null;

    public GroupMemberPostEndpoint(GBrirotoPrivate briroto, GGroupPrivate group, GGroupMemberPrivate member, GUserPrivate user, GTicketPrivate ticket)
    {
        super(briroto, user, ticket, true);
        _group = group;
        _member = member;
    }

    @Override
    protected boolean handleFailure()
    {
        _group.removeMember(_member);
        return false;
    }
}
