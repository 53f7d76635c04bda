/*
 * JSON handler for a member invite response. It reads the top-level result and, at depth 2, the
 * invite code, server time and error fields. Closing the depth-1 object pops it off handlerStack.
 */
package com.briroto.android.lib;

import com.briroto.android.lib.json.GJsonPrimitive;

/**
 * JSON parser for class to deserialize result of member invite request.
 * 
 */
class MemberInviteParser extends JsonHandler
{
	public GGroupMemberPrivate member;

	public MemberInviteParser()
	{
		// Created up front because no startObject override creates it; GroupMemberRequest reads it
		// after parsing.
		member = new GroupMemberBase();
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
				if (currentKey.equals("invite"))
				{
					String tokenString = primitive.ownString(true);
					// Stored as received, without the cleanupInviteCode step that GroupInfoParser
					// applies.
					member.setInviteCode(tokenString);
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
		}
		return true;
	}

	@Override
	public boolean endObject(int depth)
	{
		switch (depth)
		{
			case 1:
				handlerStack.popHandler();
				break;
		}
		return true;
	}

}
