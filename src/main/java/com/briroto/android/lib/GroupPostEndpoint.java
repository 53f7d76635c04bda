/*
 * Fetches a group's events from the server, starting at the group's stored events cursor, and
 * applies the reply to the local group. The group id and cursor are read once in the constructor,
 * so later changes to the group do not alter this request's URL. The reply carries either full
 * group info, merged through GroupInfoRequest.mergeGroupInfo, or an event list that applyEvents
 * replays in order as member adds, removals and invite changes. cancel replaces the parser to drop
 * a partly filled reply.
 */
package com.briroto.android.lib;

class GroupPostEndpoint extends ServerRequest {
    private GBrirotoPrivate _briroto;
    private GroupResponseParser response;
    private String groupId;
    private GGroupPrivate group;
    private long eventsNext;

    public GroupPostEndpoint(GBrirotoPrivate briroto, GGroupPrivate group) {
        _briroto = briroto;
        this.group = group;

        // Pull out parameters that we will need.
        groupId = group.getId();
        eventsNext = group.getEventsNext();

        response = new GroupResponseParser();
        result = response;
    }

    @Override
    public boolean url(StringBuilder url) {
        url.append("groups/");
        url.append(groupId);
        url.append("/events?next=");
        // Example: group abc with cursor 42 gives groups/abc/events?next=42.
        url.append(eventsNext);
        return true;
    }

    @Override
    public boolean process() {
        boolean ret = false;
        if (response.result.equals("ok")) {
            // Group info takes precedence; if both parsers were created, the event list is
            // ignored.
            if (response.groupResult != null) {
                GroupInfoRequest.mergeGroupInfo(_briroto, group, response.groupResult);
            } else if (response.eventsResult != null) {
                applyEvents(response.eventsResult);
            }
            // Any result other than "ok" returns false and leaves the group untouched.
            ret = true;
        }

        return ret;
    }

    @Override
    public void cancel() {
        response = new GroupResponseParser();
        result = response;
    }

    private void applyEvents(GroupEventListParser eventList) {
        // Only accept updates if the group hasn't been closed out.
        if (group.getBriroto() != null) {
            int count;

            // Always use confirmed value from server.
            group.setEventsNext(eventList.next);

            // process events
            count = eventList.events.size();
            for (int ii = 0; ii < count; ++ii) {
                GroupEvent event = eventList.events.elementAt(ii);

                // event.type is never empty here, because the list parser keeps only events that
                // have a type.
                if (event.type.equals("join")) {
                    Debug.log(Debug.NOTICE, "[GroupEvent.join] Group: " + groupId + " User: " + event.memberId + " Invite: " + event.inviteCode);
                    GGroupMemberPrivate member = new GroupMemberBase();
                    member.setUserId(event.memberId);
                    member.setInviteCode(event.inviteCode);
                    group.addMember(member);
                } else if (event.type.equals("leave")) {
                    Debug.log(Debug.NOTICE, "[GroupEvent.leave] Group: " + groupId + " User: " + event.memberId);
                    // A leave for an unknown user id is ignored.
                    GGroupMemberPrivate member = (GGroupMemberPrivate)group.findMemberByUserId(event.memberId);
                    if (member != null) {
                        group.removeMember(member);
                    }
                } else if (event.type.equals("invite") || event.type.equals("swap")) {
                    Debug.log(Debug.NOTICE, "[GroupEvent." + event.type + "] Group: " + groupId + " User: " + event.memberId + " Invite: " + event.inviteCode);
                    GGroupMemberPrivate member = (GGroupMemberPrivate)group.findMemberByUserId(event.memberId);
                    if (member == null) {
                        // Unknown member, add it with its invite code.
                        member = new GroupMemberBase();
                        member.setUserId(event.memberId);
                        member.setInviteCode(event.inviteCode);
                        group.addMember(member);
                    } else {
                        group.mergeMember(member, event.inviteCode);
                    }
                }
            }
        }
    }
}
