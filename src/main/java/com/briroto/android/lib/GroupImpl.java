package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GGroupMember;
import com.briroto.android.api.GImage;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Comparator;
import java.util.Enumeration;

/**
 * Group state with its member list, queued invites and a lazy sort flag. Members are sorted with
 * memberComparator only when orderDirty is set and ordered access is requested. All events go out
 * through eventSink, with this group as the source.
 */
class GroupImpl implements GGroupPrivate {
    private String id;
    private String code;
    private String _name;
    private GImage avatar;
    private GBrirotoPrivate _briroto;
    private int state;
    private GVector<GGroupMember> members;
    private GVector<GInvite> invites;
    private MembershipListener listener;
    private boolean orderDirty;
    private OrderChangeTask orderTask;
    private Comparator<GGroupMember> memberComparator;
    private boolean publicGroup;
    /**
     * Cursor sent as next= when polling group events. After each event batch it is replaced with
     * the server's value.
     */
    private long eventsNext;
    private CommonSink eventSink;

    public GroupImpl(boolean isPublic) {
        publicGroup = isPublic;
        id = null;
        state = 0;
        members = new GVector<GGroupMember>();

        orderDirty = false;
        memberComparator = new MemberComparator();

        invites = new GVector<GInvite>();
        eventsNext = 0;

        eventSink = new CommonSink(Helpers.staticString("Group"));
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public int getState() {
        return state;
    }

    @Override
    public String getName() {
        return _name;
    }

    @Override
    public GImage getAvatar() {
        return avatar;
    }

    @Override
    public GArray<GGroupMember> getMembers() {
        return getMembers(true);
    }

    /**
     * Sorting happens in place on the live vector, not a copy. An ordered call therefore also
     * reorders any array returned earlier.
     */
    @Override
    public GArray<GGroupMember> getMembers(boolean ordered) {
        if (ordered) {
            sortMembers();
        }
        return members;
    }

    @Override
    public GArray<GInvite> getInvites() {
        return invites;
    }

    @Override
    public void clearInvites() {
        invites.removeAllElements();
    }

    /**
     * A null or empty userId returns null without scanning. Members with an empty user ID never
     * match. The first match wins.
     */
    @Override
    public GGroupMember findMemberByUserId(String userId) {
        GGroupMember ret = null;

        if (!Helpers.isEmpty(userId)) {
            // linear search (should never expect too many users in a group)
            int count = members.size();
            for (int ii = 0; ii < count; ++ii) {
                GGroupMemberPrivate member = (GGroupMemberPrivate) members.elementAt(ii);
                String currentId = member.getUserId();
                if ((!Helpers.isEmpty(currentId)) && (userId.equals(currentId))) {
                    ret = member;
                    break;
                }
            }
        }

        return ret;
    }

    @Override
    public void modify(String name, GImage avatar) {
        _name = name;
        this.avatar = avatar;
    }

    /**
     * The invite's state is reset to 0 and its message is set before the group state is checked,
     * so both change even when false is returned.
     */
    @Override
    public boolean send(GInvite invite, String message) {
        if (invite == null)
            return false;

        GInvitePrivate privateInvite = (GInvitePrivate)invite;
        privateInvite.setState(0);
        privateInvite.setMessage(message);

        switch (state) {
        // Only queued here. When setState(4) runs, it creates every queued invite still in state
        // 0.
        case 0:
            // Group has not reached the server yet.
            invites.addElement(invite);
            break;

        case 2:
            // Group is initially synced to create primary ticket live tracking.
            // Create the invite if there is an appropriate trigger, otherwise it
            // will be created with the initial tracking.
            if (_briroto == null)
                return false;

            invites.addElement(invite);

            if (hasRecentGroupInvite()) {
                GGroupManagerPrivate manager = (GGroupManagerPrivate)_briroto.getGroupManager();
                manager.createInvite(Helpers.wrapThis(this), privateInvite);
            }

            break;

        case 4:
            // We are actively managing this group, create the invite immediately.
            if (_briroto == null)
                return false;

            invites.addElement(invite);

            GGroupManagerPrivate manager = (GGroupManagerPrivate)_briroto.getGroupManager();
            manager.createInvite(Helpers.wrapThis(this), privateInvite);

            break;

        default:
            return false;
        }

        return true;
    }

    @Override
    public void leave() {
        // Once the state is 5, leaving again does nothing. The state is set before the manager
        // call, so the manager already sees the new state.
        if ((_briroto != null) && (5 != state)) {
            GGroupManagerPrivate manager = (GGroupManagerPrivate) _briroto.getGroupManager();

            if (publicGroup) {
                // Public groups get totally removed on leave, mark our state as removing.
                state = 6;
                manager.removeGroup(Helpers.wrapThis(this));
            } else {
                // Private groups are still managed, mark our state as left.
                state = 5;
                manager.leaveGroup(Helpers.wrapThis(this));
            }
        }
    }

    @Override
    public boolean isPublic() {
        return publicGroup;
    }

    /**
     * Attaching builds a new MembershipListener. Detaching removes every member and drops the
     * listener and any pending order task.
     */
    @Override
    public void setBriroto(GBrirotoPrivate briroto) {
        _briroto = briroto;
        if (_briroto != null) {
            listener = new MembershipListener(Helpers.wrapThis(this));
        } else {
            // This must run before listener is nulled, because removeMember detaches this listener
            // from each member's ticket.
            clearMembers();
            listener = null;
            // Clearing the reference lets scheduleOrderChange post again. A task already handed to
            // the handler is not recalled here.
            orderTask = null;
        }
    }

    @Override
    public GBrirotoPrivate getBriroto() {
        return _briroto;
    }

    @Override
    public void startTracking(int flags) {
    }

    @Override
    public void stopTracking(int flags) {
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public String getCode() {
        return code;
    }

    /**
     * Setting the same state again does nothing. Every real change asks the manager to recheck
     * server sync. Entering 4 flushes invites still in state 0.
     */
    @Override
    public void setState(int state) {
        if (state != this.state) {
            this.state = state;
            if (_briroto != null) {
                GGroupManagerPrivate manager = (GGroupManagerPrivate) _briroto.getGroupManager();
                manager.checkServerSyncComplete();
            }
            if (4 == this.state) {
                if (_briroto != null) {
                    GGroupManagerPrivate manager = (GGroupManagerPrivate)_briroto.getGroupManager();

                    // Get group reference, invites might post immediately.
                    GGroupPrivate group = Helpers.wrapThis(this);

                    // Iterate through all invites that we haven't processed yet.
                    int count = invites.length();
                    for (int ii = 0; ii < count; ++ii) {
                        GInvitePrivate invite = (GInvitePrivate) invites.at(ii);
                        if (invite.getState() == 0)
                            manager.createInvite(group, invite);
                    }

                    // A public group might have never actually been tracking when it was
                    // created, so make sure we kick off tracking if we are supposed to be
                    // tracking some things.
                    if (publicGroup && manager.isTracking(group)) {
                        _briroto.getServerPost().schedulePost();
                    }
                }
            }
        }
    }

    @Override
    public void setName(String name) {
        this._name = name;
    }

    @Override
    public void setEventsNext(long next) {
        eventsNext = next;
    }

    @Override
    public long getEventsNext() {
        return eventsNext;
    }

    /**
     * _briroto must be set when the member has no user yet. The member is appended unsorted; a
     * reorder is scheduled only through applyInviteCode. The event fires last, so listeners see
     * the user and ticket already attached.
     */
    @Override
    public void addMember(GGroupMemberPrivate newMember) {
        String userId = newMember.getUserId();

        // add to array
        members.addElement(newMember);

        GUserPrivate user = (GUserPrivate)newMember.getUser();
        if (user == null) {
            // New user. Try to look up if we know them yet.
            GUserManagerPrivate userManager = (GUserManagerPrivate)_briroto.getUserManager();
            // The cached user is registered with the user manager only if no user with that ID is
            // known yet.
            user = userManager.extractFromCache(userId, false);
            if (userManager.findUserByUserId(userId) == null) {
                userManager.addUser(user);
            }
            newMember.setUser(user);
        }

        // Hand off to ticket processing function
        String inviteCode = newMember.getInviteCode();
        if (!Helpers.isEmpty(inviteCode))
            applyInviteCode(newMember, inviteCode);

        // fire event
        eventsOccurred(_briroto, BrirotoEvents.LISTENER_GROUP, BrirotoEvents.GROUP_MEMBER_ADDED, newMember);
    }

    /**
     * The listener is unhooked and the event fired while the member still holds its user and
     * ticket. Only after that are those fields cleared.
     */
    @Override
    public void removeMember(GGroupMemberPrivate member) {
        members.removeElement(member);

        GTicket ticket = member.getTicket();
        if (ticket != null) {
            ticket.removeListener(listener);
        }
        if (_briroto != null) {
            eventsOccurred(_briroto, BrirotoEvents.LISTENER_GROUP, BrirotoEvents.GROUP_MEMBER_REMOVED, member);
        }

        member.setUser(null);
        member.setInviteCode(null);
        member.setTicket(null, 0);
    }

    /**
     * Incoming members are matched to existing ones by user ID, and each existing member merges at
     * most once. A second incoming entry with the same ID finds no match and is added. Incoming
     * user IDs must be non-null. Existing members that go unmatched are removed.
     */
    @Override
    public void mergeMembers(GVector<GGroupMemberPrivate> current) {
        // Build up array that we can remove from as each member is processed. Remaining
        // entries are removed at the end of the method.
        GVector<GGroupMember> unprocessed = new GVector<GGroupMember>(members);

        // For each incoming, either merge with existing or add, and then remove on
        // success. It's not an optimal loop.
        int total = current.size();
        for (int ii = 0; ii < total; ++ii) {
            GGroupMemberPrivate incoming = current.elementAt(ii);
            String userId = incoming.getUserId();
            boolean isNew = true;

            // Look for a match in the unprocessed list.
            int count = unprocessed.size();
            for (int jj = 0; jj < count; ++jj) {
                GGroupMemberPrivate existing = (GGroupMemberPrivate)unprocessed.elementAt(jj);
                if (userId.equals(existing.getUserId())) {
                    mergeMember(existing, incoming);
                    // Removing at jj is fine because the loop breaks right after.
                    unprocessed.removeElementAt(jj);
                    isNew = false;
                    break;
                }
            }

            // If no match found, add it.
            if (isNew)
                addMember(incoming);
        }

        // Anything left in unprocessed has been removed.
        total = unprocessed.size();
        for (int ii = 0; ii < total; ++ii) {
            GGroupMemberPrivate existing = (GGroupMemberPrivate)unprocessed.elementAt(ii);
            removeMember(existing);
        }
    }

    @Override
    public void mergeMember(GGroupMemberPrivate existing, GGroupMemberPrivate incoming) {
        String inviteCode = incoming.getInviteCode();

        mergeMember(existing, inviteCode);
    }

    /**
     * A null inviteCode means no ticket is wanted. An equal code keeps the current ticket. Any
     * other code replaces it.
     */
    @Override
    public void mergeMember(GGroupMemberPrivate existing, String inviteCode) {
        GTicketPrivate existingTicket = (GTicketPrivate)existing.getTicket();
        if (existingTicket == null) {
            if (inviteCode != null) {
                // New ticket, but no invite code means we intentionally did NOT want
                // a ticket, so skip. Otherwise, process.
                applyInviteCode(existing, inviteCode);
            }
        } else if (inviteCode == null) {
            // existing member has a ticket, but incoming has an explicit null
            // for invite. Remove.
            applyInviteCode(existing, null);
        } else if (inviteCode.equals(existing.getInviteCode())) {
            // Current ticket matches current invite. Nothing to do.
        } else {
            // Invite changed. Apply new invite code.
            applyInviteCode(existing, inviteCode);
        }
    }

    @Override
    public void clearMembers() {
        // removeMember shrinks the list, so index 0 is always the next member, and the loop ends
        // when the list is empty.
        while (members.size() > 0) {
            GGroupMemberPrivate existing = (GGroupMemberPrivate)members.elementAt(0);
            removeMember(existing);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    ///  Private Methods                                                    ///
    ///////////////////////////////////////////////////////////////////////////

    private void applyInviteCode(GGroupMemberPrivate member, String inviteCode) {
        GTicketPrivate ticket = null;

        if (inviteCode != null) {
            if (((GUserPrivate)member.getUser()).isSelf()) {
                // Primary user. Locate our primary ticket.
                ticket = (GTicketPrivate) _briroto.getHistoryManager().findTicketByInviteCode(inviteCode);
            } else {
                // inviteCode available. create ticket.
                ticket = createTicket(member, inviteCode);

                // Add listener.
                if (ticket != null) {
                    // GroupManager will maintain our own ticket instances, so we need to
                    // manually connect a listener to the ticket for events. Events generated
                    // will bubble up to the group manager.
                    ticket.addListener(listener);
                }

                // If we are active, post to acknowledge invite code. Otherwise, it'll
                // happen when we're started up.
                if (_briroto.okToPost())
                    _briroto.getServerPost().doPost();
            }
        }

        // Only pass an update event if there was an existing ticket.
        if (member.getTicket() != null)
            eventsOccurred(_briroto, BrirotoEvents.LISTENER_GROUP, BrirotoEvents.GROUP_MEMBER_TICKET_RESIGNING, member);

        member.setInviteCode(inviteCode);
        // The member's ticket is stamped with the current platform time.
        member.setTicket(ticket, _briroto.getTime());

        // Ensure member order is up to date if we just added.
        scheduleOrderChange();

        eventsOccurred(_briroto, BrirotoEvents.LISTENER_GROUP, BrirotoEvents.GROUP_MEMBER_TICKET_CHANGED, member);
    }

    /**
     * The invite code serves as both the ticket's ID and its code. The ticket is added to the
     * member's user, which must be non-null.
     */
    private GTicketPrivate createTicket(GGroupMemberPrivate member, String inviteCode) {
        GUserPrivate user = (GUserPrivate) member.getUser();

        GTicketPrivate ticket = new TicketImpl(true);

        ticket.setStandalone(false);
        ticket.setId(inviteCode);
        ticket.setCode(inviteCode);
        ticket.setState(2);

        user.addTicket(ticket);

        return ticket;
    }

    private void sortMembers() {
        // The flag is cleared and the list sorted only after a change was flagged, so repeated
        // ordered reads cost nothing.
        if (orderDirty) {
            orderDirty = false;
            members.sort(memberComparator);
        }
    }

    /**
     * Runs from OrderChangeTask on the handler. It drops the task reference so the next change can
     * schedule again. The event fires only on the transition to dirty; later changes are absorbed
     * until a sort clears the flag.
     */
    protected void orderChanged() {
        clearOrderTask();

        if (!orderDirty) {
            orderDirty = true;
            if (_briroto != null) {
                eventsOccurred(_briroto, BrirotoEvents.LISTENER_GROUP, BrirotoEvents.GROUP_ORDER_CHANGED, Helpers.wrapThis(this));
            }
        }
    }

    protected void scheduleOrderChange() {
        // Schedule a job to tell listeners that our order is changed sometime in the near future.
        // Always run the job on the main thread to ensure nothing overlaps, and to ensure all
        // of our members are updated with the latest timestamp for when they became active.
        if ((_briroto != null) && (orderTask == null) && (!orderDirty)) {
            orderTask = new OrderChangeTask(Helpers.wrapThis(this));
            _briroto.getHandler().post(orderTask);
        }
    }

    private void clearOrderTask() {
        orderTask = null;
    }

    /**
     * Checks history to see if there is any evidence that we recently
     * processed an invite to this group.
     *
     * @return  true if group invite found in history
     */
    private boolean hasRecentGroupInvite() {
        int duration = _briroto.getConfig().getMaximumTicketDuration();
        long cutoff = _briroto.getTime() - duration;

        GArray<GTicket> tickets = _briroto.getHistoryManager().getTickets();
        int count = tickets.length();
        for (int ii = 0; ii < count; ++ii) {
            GTicket ticket = tickets.at(ii);
            if (ticket.getExpireTime() < cutoff) {
                // Ticket is too old now, so none of the rest will be relevant either, stop looking.
                break;
            }

            GArray<GInvite> invites = ticket.getInvites();
            int invitesTotal = invites.length();
            for (int jj = 0; jj < invitesTotal; ++jj) {
                GInvite invite = invites.at(jj);
                if ( (7 == invite.getType()) &&
                     (4 == invite.getState()) &&
                     (invite.getAddress().equals(_name)) ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * "pub" is always written. "id" and "nm" are written only when non-empty.
     */
    @Override
    public void encode(GPrimitive node, int mode) {
        // GPrimitive node should be a primitive map
        node.put(Helpers.staticString("pub"), publicGroup);
        if (!Helpers.isEmpty(id)) {
            node.put(Helpers.staticString("id"), id);
        }
        if (!Helpers.isEmpty(_name)) {
            node.put(Helpers.staticString("nm"), _name);
        }
    }

    /**
     * Only the public flag, ID and name are restored. State, code, members and invites keep their
     * current values.
     */
    @Override
    public void decode(GPrimitive node) {
        // GPrimitive node should be a primitive map
        publicGroup = node.getBool(Helpers.staticString("pub"));
        id = node.getString(Helpers.staticString("id"));
        _name = node.getString(Helpers.staticString("nm"));
    }

    ///////////////////////////////////////////////////////////////////////////
    ///  GEvent Implementation                                              ///
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public boolean addListener(GEventListener listener) {
        return eventSink.addListener(listener);
    }

    @Override
    public boolean removeListener(GEventListener listener) {
        return eventSink.removeListener(listener);
    }

    @Override
    public GArray<GEventListener> getListeners() {
        return eventSink.getListeners();
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int notifyType, int eventCode, Object arg) {
        eventSink.eventsOccurred(Helpers.wrapThis(this), briroto, notifyType, eventCode, arg);
    }

    @Override
    public boolean hasContext(long id) {
        return eventSink.hasContext(id);
    }

    @Override
    public void associateContext(long id, Object context) {
        eventSink.associateContext(id, context);
    }

    @Override
    public Object getContext(long id) {
        return eventSink.getContext(id);
    }

    @Override
    public void clearContext(long id) {
        eventSink.clearContext(id);
    }

    @Override
    public Enumeration<Long> getContextKeys() {
        return eventSink.getContextKeys();
    }

    @Override
    public void deriveContext(GEventSink sink) {
        eventSink.deriveContext(sink);
    }

}
