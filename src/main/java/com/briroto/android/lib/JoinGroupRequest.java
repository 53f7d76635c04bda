package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.hal.Helpers;

/**
 * Joins a group by its id and invite code. When the group is still attached to a briroto, the
 * server's name and member list replace the local ones.
 */
class JoinGroupRequest extends BaseJob {
    private GBrirotoPrivate _briroto;
    private GroupInfoParser response;
    private GGroupPrivate   group;
    private String          groupId;
    private String          inviteCode;

    public JoinGroupRequest(GBrirotoPrivate briroto, GGroupPrivate group) {
        _briroto   = briroto;
        this.group = group;
        groupId    = group.getId();
        inviteCode = group.getCode();

        // result must be the same parser that process() reads. cancel() replaces both together so
        // they stay paired.
        response   = new GroupInfoParser();
        result     = response;
    }

    @Override
    public boolean url(StringBuilder url) {
        url.append("groups/");
        url.append(groupId);
        url.append("/join?invite=");
        url.append(inviteCode);
        return true;
    }

    @Override
    public boolean userAgent() {
        return true;
    }

    @Override
    public int methodType() {
        return TYPE_POST;
    }

    @Override
    public boolean process() {
        boolean success = false;
        if (response.result.equals("ok")) {
            // A group that has already been detached (no briroto) counts as success and is left
            // untouched.
            if (group.getBriroto() == null) {
                success = true;
            } else {
                // set event next to one higher than the one we got
                group.setEventsNext(response.eventCount + 1L);

                int flags = 0;
                if (!Helpers.isEmpty(response._name)) {
                    group.setName(response._name);
                    flags |= BrirotoEvents.GROUP_NAME_CHANGED;
                }

                // Members are cleared before merging so the list matches the response instead of
                // adding to the old members.
                group.clearMembers();
                group.mergeMembers(response.members);
                group.setState(4);
                flags |= BrirotoEvents.GROUP_CREATED;

                if (0 != flags) {
                    group.eventsOccurred(_briroto, BrirotoEvents.LISTENER_GROUP, flags, group);
                }
                success = true;
            }

        } else {
            // The event fires before removeGroup, so listeners receive it while the group is still
            // in the manager's list.
            group.setState(8);
            group.eventsOccurred(_briroto, BrirotoEvents.LISTENER_GROUP, BrirotoEvents.GROUP_FAILED, group);
            GGroupManagerPrivate groupManager = (GGroupManagerPrivate) _briroto.getGroupManager();
            groupManager.removeGroup(group);
        }
        return success;
    }

    @Override
    public void cancel() {
        // A fresh parser discards anything parsed before the cancel.
        response = new GroupInfoParser();
        result   = response;
    }
}
