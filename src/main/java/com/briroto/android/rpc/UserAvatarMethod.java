/*
 * Implements the "get_user_avatar" RPC. call sends the user id from params[0] inside an
 * "arguments" dictionary. handle resolves the user by cached id or by invite code, and reports
 * each failed lookup through ErrorResponseMethod on the connection's protocol. Otherwise it asks
 * ImageLoader to load the user's avatar, and UserAvatarLoadListener sends the reply only when
 * loading finishes, so the response is asynchronous.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GUser;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GUserManagerPrivate;

class UserAvatarMethod implements GRpcMethod 
{
	public UserAvatarMethod() { }
	
	// GRpcMethod
	
	@Override
	public String getName()
	{
		return Helpers.staticString("get_user_avatar");
	}
	
	@Override
	public void call(GMessageGateway gateway, GConnection connection, GArray<Object> params)
	{
		// params[0] must be a String, as RpcMethods.getUserAvatar packs it; any other type fails
		// the cast.
		String id = (String)params.at(0);
		
		GPrimitive request = RpcMessages.createMessage(getName());
		// 2 = dictionary primitive
		GPrimitive arguments = CoreFactory.createPrimitive(2);
		arguments.put(Helpers.staticString("id"), id);
		request.put(Helpers.staticString("arguments"), arguments);
		
		gateway.sendData(connection, request);
	}
	
	@Override
	public void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> params)
	{
		GBrirotoPrivate _briroto = RpcMessages.providerUnpackBriroto(params);
		
		GUserManagerPrivate manager = (GUserManagerPrivate)_briroto.getUserManager();
		
		GPrimitive arguments = message.get(Helpers.staticString("arguments"));
		// A message without "arguments" returns with no reply at all, not even an error.
		if (null != arguments)
		{
			GUser user = null;
			
			// An id takes precedence, and the invite code is read only when id is absent. Each
			// failed lookup replies with an error through ErrorResponseMethod and stops.
			String id = arguments.getString(Helpers.staticString("id"));
			if (null != id)
			{
				user = manager.extractFromCache(id, false);
				if (null == user)
				{
					GPrimitive error = CoreFactory.createPrimitive(RpcErrors.USER_ID_NOT_FOUND());
					
					GArray<Object> array = RpcMessages.packParameters(getName(), error, id);
					// Error parameters are the method name, the error code primitive and the
					// offending value.
					connection.getProtocol().call(gateway, connection, ErrorResponseMethod.name(), array);
					
					return;
				}
			}
			else
			{
				String code = arguments.getString(Helpers.staticString("code"));
				if (null == code)
				{
					GPrimitive error = CoreFactory.createPrimitive(RpcErrors.CODE_OR_ID_REQUIRED());
					
					// The value slot is null because neither an id nor a code was supplied.
					GArray<Object> array = RpcMessages.packParameters(getName(), error, null);
					connection.getProtocol().call(gateway, connection, ErrorResponseMethod.name(), array);
					
					return;
				}
				
				user = manager.findUserByInviteCode(code);
				if (null == user)
				{
					GPrimitive error = CoreFactory.createPrimitive(RpcErrors.INVITE_CODE_NOT_FOUND());
					
					GArray<Object> array = RpcMessages.packParameters(getName(), error, code);
					connection.getProtocol().call(gateway, connection, ErrorResponseMethod.name(), array);
					
					return;
				}
			}
			
			// The user is non-null here, since every failed lookup above returned early.
			ImageLoader.requestImage(user.getAvatar(), new UserAvatarLoadListener(gateway, connection, _briroto, user));
		}
	}
}
