package com.briroto.android.lib;

/**
 * Server request for a member of a group.
 * 
 */
class GroupMemberRequest extends ServerRequest
{
	private GGroupPrivate _group;
	private GGroupMemberPrivate _member;
	private MemberInviteParser _response;
	private String _groupId;
	private String _userId;
	
	/**
	 * The group id and user id are captured once here, so later changes to the member do not alter
	 * the URL.
	 */
	public GroupMemberRequest(GBrirotoPrivate briroto, GGroupPrivate group, GGroupMemberPrivate member)
	{
		_group = group;
		_member = member;
		_groupId = _group.getId();
		_userId = member.getUserId();
		_response = new MemberInviteParser();
		result = _response;
	}
	
	@Override
	public boolean url(StringBuilder buf)
	{
		buf.append("groups/");
		buf.append(_groupId);
		buf.append("/member/");
		buf.append(_userId);
		return false;
	}
	
	@Override
	public boolean process()
	{
		boolean success = true;

		if (false == _response.result.equals("ok"))
		{
			success = false;
		}
		else
		{
			// Once the group has no briroto the merge is skipped, but an "ok" response still
			// reports success.
			if (_group.getBriroto() != null)
			{
				_group.mergeMember(_member, _response.member);
			}
		}

		return success;
	}

	@Override
	public void cancel()
	{
		// Installs a fresh parser so nothing parsed before the cancel reaches process.
		_response = new MemberInviteParser();
		result = _response;
	}
}
