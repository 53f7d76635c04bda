/*
 * Keeps a self group's member list in step with the user manager's standalone users. start records
 * the instance, adds each current standalone user as a ticketless member, and subscribes to
 * instance events. Each added user also gets this object as a listener. Event callbacks add or
 * remove members and forward order changes. They also turn a user's active-ticket resigning or
 * changed events into group-member events on the group. stop unsubscribes from the instance and
 * from each member's user, then clears the instance, so start must run before stop.
 */
package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GGroupMember;
import com.briroto.android.api.GUser;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.Helpers;

/*package*/ class GroupUserListener implements GEventListener
{
    public GroupUserListener(SelfGroupImpl selfGroup)
    {
        group = selfGroup;
    }

    public void start(GBrirotoPrivate briroto)
    {
        _briroto = briroto;

        // Populate the group with the current standalone users.
        GUserManagerPrivate user_manager = (GUserManagerPrivate)_briroto.getUserManager();
        // Users present now are added directly; users added later reach the group through
        // eventsOccurred once this object is registered below.
        GArray<GUser> users = user_manager.getStandaloneUsers();
        for (int i = 0, length = users.length(); i < length; ++i) {
            addUser(users.at(i));
        }

        // Listen for subsequent user changes.
        _briroto.addListener(Helpers.<GEventListener>wrapThis(this));
    }

    public void stop()
    {
        _briroto.removeListener(Helpers.<GEventListener>wrapThis(this));

        // Iterate group members and remove from Users.
        GArray<GGroupMember> members = group.getMembers(false);
        int count = members.length();
        if (count > 0)
        {
            GEventListener listener = Helpers.<GEventListener>wrapThis(this);
            for (int i = 0; i < count; ++i)
            {
                GUser user = members.at(i).getUser();
                // Members without a user have no listener to remove.
                if (user != null)
                {
                    user.removeListener(listener);
                }
            }
        }

        // After this, start must run again before another stop, because stop dereferences the
        // stored instance.
        _briroto = null;
    }

    //  GEventListener  --------------------------------------------------------------------------------------------------------------------------------
    @Override
    public void eventsOccurred(GBriroto briroto, int events, int code, Object custom)
    {
        // Only this numeric category and LISTENER_USER are handled, and any other event is
        // ignored. The bits are tested in an else-if chain, so when several are set only the first
        // match acts.
        if (65538 == events)
        {
            if (0 != (code & 0x20))
            {
                // User has been added, add as group member.
                GUser user = (GUser)custom;
                addUser(user);

                // While the group is tracking, a new user starts being tracked at once, through
                // the instance passed to this callback rather than the stored one.
                if (group.isTracking())
                {
                    briroto.getUserManager().startTracking(user);
                }
            }
            else if (0 != (code & 0x40))
            {
                // User has been removed, remove as group member.
                GUser user = (GUser)custom;
                removeUser(user);
            }
            else if (0 != (code & 0x10000))
            {
                group.orderChanged();
            }
        }
        else if (BrirotoEvents.LISTENER_USER == events)
        {
            // Resigning is tested before changed, so if both bits are set only the resigning event
            // is forwarded.
            if (0 != (code & BrirotoEvents.USER_ACTIVE_TICKET_RESIGNING))
            {
                // custom carries the user here; users with no member in this group are ignored.
                GGroupMemberPrivate group_member = (GGroupMemberPrivate)findMember((GUser)custom);
                if (group_member != null)
                {
                    // The event is re-posted to the group under LISTENER_GROUP, with the member
                    // object as the extra argument.
                    group.eventsOccurred(briroto, BrirotoEvents.LISTENER_GROUP, BrirotoEvents.GROUP_MEMBER_TICKET_RESIGNING, group_member);
                }
            }
            else if (0 != (code & BrirotoEvents.USER_ACTIVE_TICKET_CHANGED))
            {
                GGroupMemberPrivate group_member = (GGroupMemberPrivate)findMember((GUser)custom);
                if (group_member != null)
                {
                    group.eventsOccurred(briroto, BrirotoEvents.LISTENER_GROUP, BrirotoEvents.GROUP_MEMBER_TICKET_CHANGED, group_member);
                }
            }

        }
    }

    private void addUser(GUser user)
    {
        // The member is created without a ticket.
        GroupMemberImpl member = new GroupMemberImpl(user, null);
        group.addMember(member);
        // Registering on each user lets its ticket events reach eventsOccurred; removeUser and
        // stop undo this.
        user.addListener(Helpers.<GEventListener>wrapThis(this));
    }

    private void removeUser(GUser user)
    {
        GGroupMember member = findMember(user);
        if (member != null)
        {
            group.removeMember((GGroupMemberPrivate)member);
        }
        // The listener is removed even when no matching member was found.
        user.removeListener(Helpers.<GEventListener>wrapThis(this));
    }

    private GGroupMember findMember(GUser user)
    {
        GArray<GGroupMember> members = null;
        
        members = group.getMembers(false);

        for (int i = 0, length = members.length(); i < length; i++)
        {
            GGroupMember member = members.at(i);
            // Matching is by reference identity, so the same user object that was added must be
            // passed in; the first match wins.
            if (user == member.getUser())
            {
                return member;
            }
        }
        return null;
    }

    private SelfGroupImpl group;
    private GBrirotoPrivate _briroto;
}
