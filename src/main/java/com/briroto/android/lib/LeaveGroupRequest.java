/*
 * Posts a leave request for one group to groups/<id>/leave. Whatever the reply, the group is
 * removed from the group manager: state 6 is set when the result is ok and 9 otherwise, and
 * process() always returns true.
 */
package com.briroto.android.lib;

class LeaveGroupRequest extends BaseJob {
    private GBrirotoPrivate _briroto;
    private EchoResponse    response;
    private GGroupPrivate   group;
    private String          groupId;

    public LeaveGroupRequest(GBrirotoPrivate briroto, GGroupPrivate group) {
        _briroto = briroto;
        this.group = group;
        // Read once here, so the URL uses the id the group had when the request was built.
        groupId = group.getId();
        response = new EchoResponse();
        result = response;
    }

    @Override
    public boolean url(StringBuilder url) {
        url.append("groups/");
        url.append(groupId);
        url.append("/leave");
        return false;
    }

    @Override
    public int methodType() {
        return TYPE_POST;
    }

    @Override
    public boolean process() {
        if (response.result.equals("ok")) {
            group.setState(6);
            removeGroup();
        } else {
            group.setState(9);
            removeGroup();
        }
        return true;
    }

    @Override
    public void cancel() {
        response = new EchoResponse();
        result = response;
    }

    private void removeGroup() {
        GGroupManagerPrivate groupManager = (GGroupManagerPrivate) _briroto.getGroupManager();
        groupManager.removeGroup(group);
    }
}
