package com.briroto.android.rpc;

import com.briroto.android.api.GImage;
import com.briroto.android.api.GUser;
import com.briroto.android.core.GArray;
import com.briroto.android.lib.GBrirotoPrivate;

/**
 * Sends UserAvatarResponse for the user once the avatar load finishes. The response packs only
 * briroto and user, not the loaded image.
 */
class UserAvatarLoadListener implements ImageLoader.GLoadListener
{
	public UserAvatarLoadListener(GMessageGateway gateway, GConnection connection, GBrirotoPrivate briroto, GUser user)
	{
		this.connection = connection;
		this.gateway = gateway;
		_briroto = briroto;
		this.user = user;
	}
	
	private void send()
	{
		GArray<Object> array = RpcMessages.packParameters(_briroto, user);
		new UserAvatarResponse().call(gateway, connection, array);
	}
	
	// GLoadListener interface
	
	@Override
	public void imageLoaded(GImage image)
	{
		// The image argument is not used here. The response reads the avatar through the user.
		send();
	}
	
	private GMessageGateway gateway;
	private GConnection connection;
	private GBrirotoPrivate _briroto;
	private GUser user;
}
