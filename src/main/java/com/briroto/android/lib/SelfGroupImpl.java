/*
 * A group whose members come from the engine's standalone users: setBriroto starts a
 * GroupUserListener that feeds addMember and removeMember. Each of these raises a group event
 * through the CommonSink, with this group as its source. Member order is kept lazily: orderChanged
 * marks it dirty and raises one notification, and the next sorted getMembers call sorts with
 * MemberComparator. Identity, invite, merge and encoding members are inert: getters return null,
 * false or fixed values, and setters do nothing. Tracking and order notifications need an engine
 * set first and do nothing without one.
 */
package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GGroupMember;
import com.briroto.android.api.GImage;
import com.briroto.android.api.GInvite;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Comparator;
import java.util.Enumeration;

/*package*/ class SelfGroupImpl implements GGroupPrivate
{
    //  GGroup interface  ----------------------------------------------------------------------------------------------
    @Override
    public String getId()
    {
        return null;
    }

    @Override
    public String getName()
    {
        return null;
    }

    @Override
    public void modify(String name, GImage avatar)
    {
    }

    @Override
    public GImage getAvatar()
    {
        return null;
    }

    @Override
    public boolean isPublic()
    {
        return false;
    }

    @Override
    public GArray<GGroupMember> getMembers()
    {
        // The no-argument form always sorts first if the order is dirty.
        return getMembers(true);
    }

    /**
     * Sorting happens lazily and only when requested; passing false returns the vector in
     * insertion order.
     */
    @Override
    public GArray<GGroupMember> getMembers(boolean sort_order)
    {
        if(sort_order)
        {
            sortMembersIfDirty();
        }

        // The live internal vector is returned, not a copy.
        return members;
    }

    /**
     * Linear search over members; returns the first whose non-empty user id matches exactly.
     */
    @Override
    public GGroupMember findMemberByUserId(String userId)
    {
        if(Helpers.isEmpty(userId))
        {
            return null;
        }

        int i = 0;
        int length = members.size();

        for(; i<length; i++)
        {
            // addMember is the only method here that adds members, and it takes
            // GGroupMemberPrivate, which this cast relies on.
            GGroupMemberPrivate group_member = (GGroupMemberPrivate)members.elementAt(i);
            String id = group_member.getUserId();

            // Members without a user id are skipped, so an empty id never matches.
            if(!Helpers.isEmpty(id) && (userId.equals(id)))
            {
                return group_member;
            }
        }

        return null;
    }

    @Override
    public GArray<GInvite> getInvites()
    {
        return null;
    }

    @Override
    public void clearInvites()
    {

    }

    @Override
    public boolean send(GInvite invite, String address)
    {
        return true;
    }

    @Override
    public void leave()
    {
        if(_briroto == null)
        {
            return;
        }
    }

    /**
     * Setting an engine fills the group through a new listener; setting null tears that listener
     * down.
     */
    @Override
    public void setBriroto(GBrirotoPrivate briroto)
    {
        // Stored before the listener starts, so members it adds during start already raise events
        // against this engine.
        _briroto = briroto;

        if (_briroto != null)
        {
            // The listener adds the existing standalone users as members and tracks later changes.
            userListener = new GroupUserListener(Helpers.wrapThis(this));
            userListener.start(_briroto);
        }
        else
        {
            // Setting null assumes an engine was set before; otherwise userListener is null here.
            userListener.stop();
            userListener = null;
        }
    }

    @Override
    public GBrirotoPrivate getBriroto()
    {
        return _briroto;
    }

    @Override
    public void setId(String id)
    {
    }

    @Override
    public void setCode(String code)
    {
    }

    @Override
    public String getCode()
    {
        return null;
    }

    /**
     * Always reports state 4, whatever setState is given.
     */
    @Override
    public int getState()
    {
        return 4;
    }

    @Override
    public void setState(int state)
    {
    }

    @Override
    public void setName(String title)
    {
    }

    @Override
    public long getEventsNext()
    {
        return 0;
    }

    @Override
    public void setEventsNext(long events_next)
    {
    }

    /**
     * Adding a member does not mark the order dirty, so it stays unsorted until orderChanged is
     * called.
     */
    @Override
    public void addMember(GGroupMemberPrivate member)
    {
        members.addElement(member);
        // The event passes the current _briroto, which is null before setBriroto is called.
        eventsOccurred(_briroto, BrirotoEvents.LISTENER_GROUP, BrirotoEvents.GROUP_MEMBER_ADDED, member);
    }

    @Override
    public void removeMember(GGroupMemberPrivate member)
    {
        members.removeElement(member);
        eventsOccurred(_briroto, BrirotoEvents.LISTENER_GROUP, BrirotoEvents.GROUP_MEMBER_REMOVED, member);
    }

    @Override
    public void mergeMembers(GVector<GGroupMemberPrivate> members)
    {
    }

    @Override
    public void mergeMember(GGroupMemberPrivate existing, GGroupMemberPrivate source)
    {
    }

    @Override
    public void mergeMember(GGroupMemberPrivate existing, String userId)
    {
    }

    @Override
    public void clearMembers()
    {
    }

    /**
     * Level 1 starts tracking all users and level 0 stops it; other levels do nothing, as does any
     * call without an engine.
     */
    @Override
    public void startTracking(int level)
    {
        if ((1 == level) && (_briroto != null))
        {
            // Only levels 1 and 0 change the flag, so isTracking reflects the last such call made
            // while an engine was set.
            tracking = true;
            _briroto.getUserManager().startTrackingAll();
        }
    }

    @Override
    public void stopTracking(int level)
    {
        if ((0 == level) && (_briroto != null))
        {
            tracking = false;
            _briroto.getUserManager().stopTrackingAll(false);
        }
    }

    public boolean isTracking()
    {
        return tracking;
    }
    
    /**
     * The event fires only on the clean-to-dirty change, so repeated changes before a sort raise
     * just one notification.
     */
    public void orderChanged()
    {
        if (!orderDirty)
        {
            // The flag is set before the event is raised, so a listener that calls orderChanged
            // again finds it set and raises nothing more.
            orderDirty = true;
            // Without an engine the order is still marked dirty; only the notification is skipped.
            if (_briroto != null) {
                eventsOccurred(_briroto, BrirotoEvents.LISTENER_GROUP, BrirotoEvents.GROUP_ORDER_CHANGED, null);
            }
        }
    }
    
    @Override
    public void encode(GPrimitive output, int verbosity)
    {
    }
    
    @Override
    public void decode(GPrimitive map)
    {
    }

    //  Listeners
    @Override
    public boolean addListener(GEventListener listener)
    {
        return sink.addListener(listener);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return sink.removeListener(listener);
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return sink.getListeners();
    }

    /**
     * Events are raised with this group as their source.
     */
    @Override
    public void eventsOccurred(GBriroto briroto, int events, int code, Object extra)
    {
        sink.eventsOccurred(Helpers.wrapThis(this), briroto, events, code, extra);
    }
    
    // Context variables
    @Override
    public boolean hasContext(long id)
    {
        // Context storage is handed entirely to the sink.
        return sink.hasContext(id);
    }
    
    @Override
    public void associateContext(long id, Object context)
    {
        sink.associateContext(id, context);
    }

    @Override
    public Object getContext(long id)
    {
        return sink.getContext(id);
    }

    @Override
    public void clearContext(long id)
    {
        sink.clearContext(id);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return sink.getContextKeys();
    }



	public SelfGroupImpl()
	{
		// Members start empty and the order starts clean, so the first getMembers(true) does not
		// sort.
		members = new GVector<GGroupMember>();
        memberOrder = new MemberComparator();
        orderDirty = false;
        tracking = false;
        sink = new CommonSink(Helpers.staticString("Group"));
	}

    @Override
    public void deriveContext(GEventSink parent)
    {
        sink.deriveContext(parent);
    }

	/**
	 * The flag is cleared before sorting, so an orderChanged call during the sort still marks the
	 * order dirty.
	 */
	private void sortMembersIfDirty()
	{
		if (orderDirty)
		{
			orderDirty = false;
			members.sort(memberOrder);
		}
	}

    private GBrirotoPrivate _briroto;
	/**
	 * getMembers hands out this live vector, so a later sort reorders what callers already hold.
	 */
	private GVector<GGroupMember> members;
    private Comparator<GGroupMember> memberOrder;
    /**
     * True from an orderChanged call until the next sorted read.
     */
    private boolean orderDirty;
    private boolean tracking;
    private CommonSink sink;
	/**
	 * Non-null only while an engine is set.
	 */
	private GroupUserListener userListener;
}
