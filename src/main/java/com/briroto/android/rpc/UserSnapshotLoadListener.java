/*
 * Sends a UserSnapshotResponse once ImageLoader has loaded a snapshot image, packing briroto, the
 * user and the loaded image in that order. It keeps the gateway and connection of the original
 * request, so the reply goes back to that caller.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GImage;
import com.briroto.android.api.GUser;
import com.briroto.android.core.GArray;
import com.briroto.android.lib.GBrirotoPrivate;

class UserSnapshotLoadListener implements ImageLoader.GLoadListener
{
	public UserSnapshotLoadListener(GMessageGateway gateway, GConnection connection, GBrirotoPrivate briroto, GUser user)
	{
		this.connection = connection;
		this.gateway = gateway;
		_briroto = briroto;
		this.user = user;
	}
	
	private void sendSnapshot(GImage image)
	{
		GArray<Object> array = RpcMessages.packParameters(_briroto, user, image);
		new UserSnapshotResponse().call(gateway, connection, array);
	}
	
	// GLoadListener interface
	
	@Override
	public void imageLoaded(GImage image)
	{
		sendSnapshot(image);
	}
	
	private GMessageGateway gateway;
	private GConnection connection;
	private GBrirotoPrivate _briroto;
	private GUser user;
}
