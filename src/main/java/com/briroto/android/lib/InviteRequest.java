/*
 * Fetches an invite code from the server and turns the decoded reply into client state. The
 * constructor fixes the URL options from the flags and the config, and url builds the path from
 * them. Once the reply is parsed into InviteResponse, process picks handleTicket,
 * handleGroupInvite or handleTicketRequest by which payload section was filled. An invite_code
 * error goes to handleFailure, which sends the fail event. The protected fields and handle methods
 * are what TicketMergeRequest overrides to reuse this flow for an existing ticket.
 */
package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GLocation;
import com.briroto.android.hal.Helpers;

class InviteRequest extends BaseJob
{
    protected GBrirotoPrivate _briroto;
    protected String code;
    /**
     * Paging cursor. Zero leaves the next parameter out of the URL.
     */
    protected long nextCursor;
    protected int eventType;
    protected int successEvent;
    protected int failEvent;
    /**
     * Set true by this constructor. A subclass may set it false, which adds limit=0 to the URL
     * unless only properties are requested.
     */
    protected boolean unlimited;
    protected InviteResponse response;
    private int flags;
    private GEventSink listener;
    private GInvite invite;
    private boolean propertiesOnly;
    private boolean startTrack;
    private boolean trimEnabled;

    public InviteRequest(GBrirotoPrivate briroto, String code, GEventSink listener, int flags, GInvite invite)
    {
        _briroto = briroto;
        this.code = code;
        this.listener = listener;
        eventType = BrirotoEvents.LISTENER_INVITE;
        successEvent = BrirotoEvents.INVITE_DECODED;
        failEvent = BrirotoEvents.INVITE_INVALID_CODE;
        this.flags = flags;
        this.invite = invite;
        unlimited = true;
        // Bit 1 of flags requests only the properties path; bit 2 starts tracking the resolved
        // user after a normal view. For example, flags 3 sets both.
        propertiesOnly = (0 != (this.flags & 1));
        startTrack = (0 != (this.flags & 2));
        nextCursor = 0;
        trimEnabled = _briroto.getConfigPrivate().isTrackTrimmingEnabled();
        response = new InviteResponse();
        // The base job parses into result, so it must point at the same object that process later
        // reads.
        result = response;
    }

    @Override
    public boolean userAgent() { return true; }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("invites/");
        url.append(code);
        // prefix starts as '?' and becomes '&' after the first query parameter, so each parameter
        // gets the correct separator.
        char prefix = '?';
        if (propertiesOnly)
        {
            url.append("/properties");
        }
        else
        {
            if (!unlimited)
            {
                url.append(prefix);
                url.append("limit=0");
                prefix = '&';
            }
            if (0 != nextCursor)
            {
                url.append(prefix);
                url.append("next=");
                url.append(nextCursor);
                prefix = '&';
            }
        }
        if (!trimEnabled)
        {
            url.append(prefix);
            url.append("full_trail=true");
            prefix = '&';
        }
        // Returns true only when at least one query parameter was appended. For example, code abc
        // with trimming enabled, unlimited and cursor 0 gives invites/abc and false. A cursor of
        // 42 instead gives invites/abc?next=42 and true.
        return ('&' == prefix);
    }

    @Override
    public boolean process()
    {
        boolean result = true;
        if (response.result.equals("ok"))
        {
            // Invite got redeemed.
            result = response.ticketData != null ? handleTicket() :
                response.groupData != null ? handleGroupInvite() :
                response.requestData != null ? handleTicketRequest() : false;
            // The success event fires for any ok result, even if the chosen handler returned false
            // or no payload section was present.
            if (null != listener && 0 != successEvent)
            {
                listener.eventsOccurred(_briroto, eventType, successEvent, code);
            }
        }
        else
        {
            // Any other error string leaves result true, so only an invite_code error is reported
            // as a failure.
            if (response.error.equals("invite_code"))
            {
                result = handleFailure();
            }
        }
        return result;
    }

    @Override
    public void cancel()
    {
        // Swapping in a new response discards whatever was parsed before the cancel.
        response = new InviteResponse();
        result = response;
    }

    public GTicket getTicket()
    {
        // Valid only after a ticket payload was decoded; ticketData stays null for group or
        // request replies.
        return response.ticketData.ticket;
    }

    protected boolean handleTicket()
    {
        GUserManagerPrivate umgr = (GUserManagerPrivate) _briroto.getUserManager();
        GUserPrivate user = response.ticketData.user;
        GTicketPrivate ticket = response.ticketData.ticket;
        GTrackPrivate track = (GTrackPrivate) ticket.getTrack();
        // The user's location becomes the last point of the received track, but only if the track
        // has points.
        if (track.length() > 0)
        {
            GLocation last = track.getLocationsRaw().getLast();
            user.setLocation(last);
        }

        ticket.setCode(code);
        // The invite code serves as both the ticket's code and its id.
        ticket.setId(code);
        ticket.updateState(_briroto.getTime());
        GTicketPrivate requestTicket = response.ticketData.requestTicket;
        if (null != requestTicket)
        {
            // Invites on the linked request ticket get this invite code as their reference before
            // that ticket is attached.
            applyInviteReference(requestTicket);
            ticket.setRequestTicket(requestTicket);
        }
        String reference = response.ticketData.reference;
        if (!Helpers.isEmpty(reference))
        {
            ticket.setReference(reference);
        }

        // When resolveUser yields null, no view, tracking or platform event happens, and the
        // method still returns true.
        GUserPrivate merge = umgr.resolveUser(user);
        if (null != merge)
        {
            UserTicketPair utp = new UserTicketPair(merge, ticket, invite);
            // This is a properties only request used to get back latest properties for a ticket
            if (propertiesOnly)
            {
                // A properties-only fetch resets the cursor to zero. The platform event fires only
                // when the user has no ticket with this invite code yet.
                ticket.setNext(0);
                GTicket existing = merge.findTicketByInviteCode(code);
                if (null == existing)
                {
                    _briroto.eventsOccurred(_briroto, BrirotoEvents.LISTENER_PLATFORM, BrirotoEvents.PLATFORM_INVITE_TICKET, utp);
                }
            }
            else
            {
                umgr.viewTicket(utp);
                if (startTrack)
                {
                    umgr.startTracking(merge);
                }
            }
        }
        return true;
    }

    protected boolean handleGroupInvite()
    {
        GroupInviteData ngd = response.groupData;
        // A group payload without a group id is reported like an invalid code.
        if (Helpers.isEmpty(ngd.group))
        {
            return handleFailure();
        }
        GGroupManagerPrivate gmgr = (GGroupManagerPrivate) _briroto.getGroupManager();
        // Groups already joined or already pending are left alone and count as success, so
        // decoding the same group code twice adds nothing.
        if (null != gmgr.findGroupByGroupId(ngd.group))
        {
            return true;
        }
        if (null != gmgr.findPendingGroupByGroupId(ngd.group))
        {
            return true;
        }

        GGroupPrivate group = new GroupImpl(false);
        group.setCode(code);
        gmgr.addPendingGroup(group);

        // Apply the group id and the inviting user
        group.setId(ngd.group);
        String userId = ngd.user.getId();
        if (!Helpers.isEmpty(userId))
        {
            // The inviting user is added as a member only when the payload carries a non-empty
            // user id.
            GGroupMemberPrivate member = new GroupMemberBase(null, null);
            member.setUserId(userId);
            group.addMember(member);
        }
        // State 3 is set after the id and member are applied, and only then is the decoded event
        // sent with the group.
        group.setState(3);

        gmgr.eventsOccurred(_briroto, BrirotoEvents.LISTENER_GROUPS, BrirotoEvents.GROUPS_DECODED, group);
        return true;
    }

    protected boolean handleTicketRequest()
    {
        GUserManagerPrivate umgr = (GUserManagerPrivate) _briroto.getUserManager();
        GUserPrivate user = response.requestData.user;
        GTicketPrivate ticket = response.requestData.ticket;
        ticket.setCode(code);
        if (null != ticket)
        {
            applyInviteReference(ticket);
        }
        GUserPrivate merge = umgr.resolveUser(user);

        // The request is not stored here. It is passed on through the platform invite-request
        // event with the resolved user and the constructor's invite.
        UserTicketPair utp = new UserTicketPair(merge, ticket, invite);
        _briroto.eventsOccurred(_briroto, BrirotoEvents.LISTENER_PLATFORM, BrirotoEvents.PLATFORM_INVITE_REQUEST, utp);
        return true;
    }

    protected boolean handleFailure()
    {
        if (null != listener)
        {
            listener.eventsOccurred(_briroto, eventType, failEvent, code);
        }
        // Returns false in every case, and process hands that back as the job result.
        return false;
    }

    protected void applyInviteReference(GTicketPrivate requestTicket)
    {
        GArray<GInvite> invites = requestTicket.getInvites();
        int count = (null == invites) ? 0 : invites.length();
        // A null invite list is treated as empty.
        for(int i = 0; i < count; ++i)
        {
            GInvitePrivate invite = (GInvitePrivate) invites.at(i);
            invite.setReference(code);
        }
    }
}
