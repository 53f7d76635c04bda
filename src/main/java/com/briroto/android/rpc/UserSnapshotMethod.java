/*
 * Implements the "get_user_snapshot" RPC. call sends the id plus a nested "snapshot" dictionary of
 * width, height and follow taken from params[0..3]. handle finds the user by invite code, or by
 * cached id with the code taken from the user's active ticket. With all three snapshot fields
 * present it asks briroto for an invite snapshot of that size and loads it through ImageLoader,
 * while UserSnapshotLoadListener sends the reply. Lookup failures and incomplete snapshots are
 * reported through ErrorResponseMethod.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GImage;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GUserManagerPrivate;

class UserSnapshotMethod implements GRpcMethod 
{
	public UserSnapshotMethod() { }
	
	// GRpcMethod
	
	@Override
	public String getName()
	{
		return Helpers.staticString("get_user_snapshot");
	}
	
	@Override
	public void call(GMessageGateway gateway, GConnection connection, GArray<Object> params)
	{
		// The index order matches RpcMethods.getUserSnapshot: id, then width, height and follow
		// primitives.
		String id = (String)params.at(0);
		GPrimitive width = (GPrimitive)params.at(1);
		GPrimitive height = (GPrimitive)params.at(2);
		GPrimitive follow = (GPrimitive)params.at(3);
				
		GPrimitive request = RpcMessages.createMessage(getName());
		
		// 2 = dictionary primitive
		GPrimitive arguments = CoreFactory.createPrimitive(2);
		arguments.put(Helpers.staticString("id"), id);
		
		GPrimitive snapshot = CoreFactory.createPrimitive(2);
		snapshot.put(Helpers.staticString("width"), width);
		snapshot.put(Helpers.staticString("height"), height);
		snapshot.put(Helpers.staticString("follow"), follow);
		arguments.put(Helpers.staticString("snapshot"), snapshot);
		
		request.put(Helpers.staticString("arguments"), arguments);
		
		gateway.sendData(connection, request);
	}
	
	@Override
	public void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> params)
	{
		GBrirotoPrivate _briroto = RpcMessages.providerUnpackBriroto(params);
		
		GUserManagerPrivate manager = (GUserManagerPrivate)_briroto.getUserManager();
		
		GPrimitive arguments = message.get(Helpers.staticString("arguments"));
		if (null != arguments)
		{
			String code = null;
			String id = null;
			GUser user = null;
			
			// Here the invite code takes precedence over the id, the reverse of UserAvatarMethod.
			String inviteCode = arguments.getString(Helpers.staticString("code"));
			if (null != inviteCode)
			{
				user = manager.findUserByInviteCode(inviteCode);
				if (null == user)
				{
					GPrimitive error = CoreFactory.createPrimitive(RpcErrors.INVITE_CODE_NOT_FOUND());
					
					GArray<Object> array = RpcMessages.packParameters(getName(), error, inviteCode);
					connection.getProtocol().call(gateway, connection, ErrorResponseMethod.name(), array);
					
					return;
				}
				
				// When the user was found by code, that same code drives the snapshot.
				code = inviteCode;
			}
			else
			{
			id = arguments.getString(Helpers.staticString("id"));
			if (null == id)
			{
				GPrimitive error = CoreFactory.createPrimitive(RpcErrors.CODE_OR_ID_REQUIRED());
					
				GArray<Object> array = RpcMessages.packParameters(getName(), error, id);
				connection.getProtocol().call(gateway, connection, ErrorResponseMethod.name(), array);
					
				return;
			}
				
			user = manager.extractFromCache(id, false);
			if (null == user)
			{
				GPrimitive error = CoreFactory.createPrimitive(RpcErrors.USER_ID_NOT_FOUND());
					
				GArray<Object> array = RpcMessages.packParameters(getName(), error, id);
				connection.getProtocol().call(gateway, connection, ErrorResponseMethod.name(), array);
					
				return;
			}
			
			// A user found by id but with no active ticket leaves code null, and the check below
			// then ends the request with no reply.
			GTicket ticket = user.getActive();
			if (null != ticket)
			{
				code = ticket.getCode();
			}
			}
			
			// user is always non-null at this point because every failed lookup returned early, so
			// code alone decides.
			if (null != user && null != code)
			{
				GPrimitive snapshot = arguments.get(Helpers.staticString("snapshot"));
				// A missing "snapshot" dictionary ends the request silently, with no error reply.
				if (null != snapshot)
				{
					GPrimitive sWidth = snapshot.get(Helpers.staticString("width"));
					GPrimitive sHeight = snapshot.get(Helpers.staticString("height"));
					GPrimitive sFollow = snapshot.get(Helpers.staticString("follow"));
					if (null != sWidth && null != sHeight && null != sFollow)
					{
						// follow must be present, but only width and height go into the size
						// passed to createInviteSnapshot.
						GPrimitive size = CoreFactory.createPrimitive(2);
						size.put(Helpers.staticString("width"), sWidth);
						size.put(Helpers.staticString("height"), sHeight);
						
						GImage image = _briroto.createInviteSnapshot(code, size, null);
						// A null image ends the request with no reply.
						if (null != image)
						{
							ImageLoader.requestImage(image, new UserSnapshotLoadListener(gateway, connection, _briroto, user));
						}
					}
					else
					{
						// Any one of width, height or follow missing gives INVALID_SNAPSHOT with a
						// null value.
						GPrimitive error = CoreFactory.createPrimitive(RpcErrors.INVALID_SNAPSHOT());
					
						GArray<Object> array = RpcMessages.packParameters(getName(), error, null);
						connection.getProtocol().call(gateway, connection, ErrorResponseMethod.name(), array);						
					}
				}
	
			}
		}
	}
}
