/*
 * Exposes a full invite through the lite invite interface. Each getter forwards to the wrapped
 * invite at call time, so the values follow later changes to that invite instead of being a
 * snapshot.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GInvite;
import com.briroto.android.lite.GInviteLite;

class InviteLiteAdapter implements GInviteLite
{
	private GInvite _invite;

	public InviteLiteAdapter(GInvite invite)
	{
		_invite = invite;
	}

	@Override
	public int getType() { return _invite.getType(); }

	@Override
	public String getName() { return _invite.getName(); }

	@Override
	public String getAddress() { return _invite.getAddress(); }

	@Override
	public String getUrl() { return _invite.getUrl(); }

	@Override
	public long getCreatedTime() { return _invite.getCreatedTime(); }

	@Override
	public long getLastViewTime() { return _invite.getLastViewTime(); }

	@Override
	public int getViewers() { return _invite.getViewers(); }
}
