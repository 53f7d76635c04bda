/*
 * Asks the server to create a group and applies the outcome to the local group object. url builds
 * the query from the group's public flag and optional name, and the reply is parsed into a
 * CreateGroupParser. process then either gives the group its id, state 4 and a created event, or
 * sets state 7, fires a failed event and removes the group from the manager. cancel swaps in a
 * fresh parser so values from an earlier reply are dropped.
 */
package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.hal.Helpers;

class CreateGroupRequest extends ServerRequest {
    private GBrirotoPrivate _briroto;
    private CreateGroupParser response;
    private GGroupPrivate group;

    public CreateGroupRequest(GBrirotoPrivate briroto, GGroupPrivate group) {
        _briroto = briroto;
        this.group = group;

        // create default response parser
        response = new CreateGroupParser();
        result = response;
    }

    @Override
    public boolean url(StringBuilder url) {
        url.append("users/self/create_group?public=");
        url.append(group.isPublic() ? "true" : "false");
        String _name = group.getName();
        // With no name the URL carries only the flag, for example
        // users/self/create_group?public=false.
        if (_name != null) {
            url.append("&name=");
            url.append(Helpers.urlEncode(_name));
        }
        return true;
    }

    @Override
    public int methodType() {
        return 2;
    }

    @Override
    public boolean userAgent() {
        return true;
    }

    @Override
    public boolean process() {
        boolean ret = false;
        if (response.result.equals("ok") && (!Helpers.isEmpty(response.groupId))) {
            ret = true;

            // create ok... extract data in the usual way
            String id = response.groupId;

            // A group with no briroto set gets no id or state change, yet process still returns
            // true.
            if (group.getBriroto() != null) {
                group.setId(id);
                group.setState(4);
                group.eventsOccurred(_briroto, BrirotoEvents.LISTENER_GROUP, BrirotoEvents.GROUP_CREATED, group);
            }
        } else {
            group.setState(7);
            group.eventsOccurred(_briroto, BrirotoEvents.LISTENER_GROUP, BrirotoEvents.GROUP_FAILED, group);
            GGroupManagerPrivate manager = (GGroupManagerPrivate)_briroto.getGroupManager();
            manager.removeGroup(group);
        }
        return ret;
    }

    @Override
    public void cancel() {
        response = new CreateGroupParser();
        result = response;
    }
}
