/*
 * Prepares a TicketRequest that creates an invite on a group: the constructor aims the inherited
 * event fields at the group, takes the request text from the invite's message and calls
 * initFromInvite last, and appendHeader writes the request path from the stored group id.
 */
package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;

/**
 * Creates an invite under a group. Results are reported through the group as source 10, with
 * failure 2, success 4 and error 8.
 */
class CreateGroupInviteRequest extends TicketRequest {
    private String groupId;

    public CreateGroupInviteRequest(GBrirotoPrivate briroto, GGroupPrivate group, GInvitePrivate invite) {
        // Events are reported through the group.
        _eventSink = group;
        _eventSource = BrirotoEvents.LISTENER_GROUP;
        _createdEvent = BrirotoEvents.GROUP_INVITE_CREATED;
        _succeededEvent = BrirotoEvents.GROUP_INVITE_SENT;
        _errorEvent = BrirotoEvents.GROUP_INVITE_FAILED;

        // Setup basic vars for the request
        _invite = invite;
        this._briroto = briroto;
        // The group ID is captured here, so later ID changes are not seen by this request.
        this.groupId = group.getId();

        // TypeSpecific
        _text = invite.getMessage();
        // Keep this call last, because _invite, _briroto and _text are all assigned above it.
        initFromInvite();
    }

    @Override
    public void appendHeader(StringBuilder headerText) {
        // With group id g1 this appends groups/g1/create_invite after whatever the buffer already
        // holds.
        headerText.append("groups/");
        headerText.append(groupId);
        headerText.append("/create_invite");
    }

}
