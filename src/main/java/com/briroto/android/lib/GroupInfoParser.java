/*
 * Streaming JSON handler that fills itself from a group-info response. It reads the top-level
 * result at depth 1, group fields and errors at depth 2, and member objects at depth 4. Each
 * depth-4 object starts a fresh GroupMemberBase, which its id and invite values fill in. When that
 * object closes, the member is kept only if it has a user id. Closing the object at endLevel pops
 * this handler off handlerStack.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonPrimitive;

/**
 * JSON parser for class to deserialize result of group info requests.
 * 
 */
class GroupInfoParser extends JsonHandler
{
	/**
	 * Depth whose object close ends this handler; it is 1 by default, and another value lets the
	 * parser sit nested inside a larger document.
	 */
	private int endLevel;
	/**
	 * Member being filled; it is created in startObject at depth 4 and written by primitive at
	 * depth 4.
	 */
	private GGroupMemberPrivate member;
	
	public long eventCount;
	public String _name;
	public boolean isPublic;
	public GVector<GGroupMemberPrivate> members;

	public GroupInfoParser()
	{
		endLevel = 1;
		this.eventCount = 0;
		this.isPublic = false;
		this.members = new GVector<GGroupMemberPrivate>();		
	}
	
	public GroupInfoParser(int endLevel) 
	{
		this.endLevel = endLevel;
		this.eventCount = 0;
		this.isPublic = false;
		this.members = new GVector<GGroupMemberPrivate>();
	}
	
	@Override
	public boolean primitive(int depth, GJsonPrimitive primitive)
	{
		switch (depth)
		{
			case 1:
				if (currentKey.equals("result"))
				{
					this.result = primitive.ownString(true);
				}
				break;
			case 2:
				if (currentKey.equals("events"))
		 		{
					// Stays 0 when absent; mergeGroupInfo stores eventCount + 1 as the group's
					// next event number.
					this.eventCount = primitive.getLong();
		 		}
		 		else if (currentKey.equals("public"))
		 		{
					this.isPublic = primitive.getBool();
		 		}
		 		else if (currentKey.equals("name"))
		 		{
		 			// Only string values are taken as the name
		 			if (4 == primitive.getType())
		 			{
						_name = primitive.ownString(false);
		 			}
		 		}
				else if (currentKey.equals("time"))
		 		{
					_time = primitive.getLong();
		 		}
				else if (currentKey.equals("error"))
		 		{
					this.error = primitive.ownString(true);
		 		}
		 		else if (currentKey.equals("error_detail"))
		 		{
					this.errorDetail = primitive.ownString(true);
		 		}
				break;
			case 4:
				if (currentKey.equals("id"))
				{
					this.member.setUserId(primitive.ownString(true));
				}
				else if (currentKey.equals("invite"))
				{
					String tokenString = primitive.ownString(true);
					// The invite token is cleaned by TicketCode.cleanupInviteCode before it is
					// stored.
					String inviteCode = TicketCode.cleanupInviteCode(tokenString);
					member.setInviteCode(inviteCode);
				}
				break;
		}
		return true;
	}

	@Override
	public boolean startObject(int depth)
	{
		switch (depth)
		{
			case 4:
				member = new GroupMemberBase();
				break;
		}
		return true;
	}
	
	@Override
	public boolean endObject(int depth)
	{
		// endLevel is checked first, so if it were 4, closing a member object would pop the
		// handler without adding that member.
		if (depth == endLevel)
		{
			handlerStack.popHandler();
		}
		else if (4 == depth)
		{
			// Example: a member object carrying only "invite" has no user id and is dropped.
			if (false == Helpers.isEmpty(member.getUserId()))
			{
				members.addElement(member);
			}
		}
		return true;
	}

}
