package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.hal.Helpers;

/**
 * Server request for group info.
 * 
 */
class GroupInfoRequest extends ServerRequest
{
	private GBrirotoPrivate _briroto;
	private GroupInfoParser parser;
	private GGroupPrivate group;
	private String groupId;

	public GroupInfoRequest(GBrirotoPrivate briroto, GGroupPrivate group)
	{
		_briroto = briroto;
		this.group = group;
		groupId = this.group.getId();
		parser = new GroupInfoParser();
		result = parser;
	}
	
	@Override
	public boolean url(StringBuilder buf)
	{
		buf.append("groups/");
		// Unlike GroupMemberRequest, the group id is URL-encoded here.
		buf.append(Helpers.urlEncode(groupId));
		
		return false;
	}
	
	@Override
	public boolean process()
	{
		boolean success = true;

		if (false == parser.result.equals("ok"))
		{
			// Any result other than "ok" sets the group to state 1, removes it from the group
			// manager and fires event type 10, code 1, with the group as extra.
			group.setState(1);
			((GGroupManagerPrivate) _briroto.getGroupManager()).removeGroup(group);
			group.eventsOccurred(_briroto, BrirotoEvents.LISTENER_GROUP, BrirotoEvents.GROUP_INVALID_CODE, group);
			
			success = false;
		}
		else
		{
			GroupInfoRequest.mergeGroupInfo(_briroto, group, parser);
		}

		return success;
	}

	@Override
	public void cancel()
	{
		parser = new GroupInfoParser();
		result = parser;
	}

	public static void mergeGroupInfo(GBrirotoPrivate _briroto, GGroupPrivate group, GroupInfoParser parser)
	{
		// Does nothing once the group has no briroto.
		if (group.getBriroto() != null)
		{
			int changes = 0;

			// Coming out of state 2 is reported as a change in membership
			if (2 == group.getState())
			{
				changes = BrirotoEvents.GROUP_FIRST_VIEWED;
			}

			// Set count of member events
			group.setEventsNext(parser.eventCount + 1);

			// Update name if one was provided
			if (!Helpers.isEmpty(parser._name))
			{
				// An empty or missing name leaves the current name unchanged.
				group.setName(parser._name);
				changes |= BrirotoEvents.GROUP_NAME_CHANGED;
			}
			
			// Update members
			group.mergeMembers(parser.members);

			// Update group state
			group.setState(4);

			// An event fires only if the group left state 2 or a name arrived; the member merge
			// and state 4 alone raise none. Both together give code 0x80100.
			if (0 != changes)
			{
				group.eventsOccurred(_briroto, BrirotoEvents.LISTENER_GROUP, changes, group);
			}
		}
	}
}
