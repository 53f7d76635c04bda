package com.briroto.android.lib;

/**
 * Creates an invite under a group. Results are reported through the group as source 10, with
 * failure 2, success 4 and error 8.
 */
class CreateGroupInviteRequest extends TicketRequest {
    private String groupId;

    public CreateGroupInviteRequest(GBrirotoPrivate briroto, GGroupPrivate group, GInvitePrivate invite) {
        // Events are reported through the group.
        _eventSink = group;
        _eventSource = 10;
        _failedEvent = 2;
        _succeededEvent = 4;
        _errorEvent = 8;

        // Setup basic vars for the request
        _invite = invite;
        this._briroto = briroto;
        // The group ID is captured here, so later ID changes are not seen by this request.
        this.groupId = group.getId();

        // TypeSpecific
        _text = invite.getMessage();
        initFromInvite();
    }

    @Override
    public void appendHeader(StringBuilder headerText) {
        headerText.append("groups/");
        headerText.append(groupId);
        headerText.append("/create_invite");
    }

}
