/*
 * Implements the "get_users" RPC. call copies the collection and expired primitives from params[0]
 * and params[1] into "arguments". handle reads them back and fills in defaults for any that are
 * missing. It then runs UsersResponse with briroto, collection and expired on the same gateway and
 * connection.
 */
package com.briroto.android.rpc;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;

class UsersMethod implements GRpcMethod 
{
	public UsersMethod() { }
	
	// GRpcMethod
	
	@Override
	public String getName()
	{
		return Helpers.staticString("get_users");
	}
	
	@Override
	public void call(GMessageGateway gateway, GConnection connection, GArray<Object> params)
	{
		GPrimitive collection = (GPrimitive)params.at(0);
		GPrimitive expired = (GPrimitive)params.at(1);
		
		GPrimitive request = RpcMessages.createMessage(getName());
		// 2 = dictionary primitive
		GPrimitive arguments = CoreFactory.createPrimitive(2);
		arguments.put(Helpers.staticString("collection"), collection);
		arguments.put(Helpers.staticString("expired"), expired);
		request.put(Helpers.staticString("arguments"), arguments);
		
		gateway.sendData(connection, request);
	}
	
	@Override
	public void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> params)
	{
		GBrirotoPrivate _briroto = RpcMessages.providerUnpackBriroto(params);
		
		GPrimitive collection = null;
		GPrimitive expired = null;
		
		GPrimitive arguments = message.get(Helpers.staticString("arguments"));
		// Without an "arguments" dictionary both values fall back to their defaults.
		if (null != arguments)
		{
			collection = arguments.get(Helpers.staticString("collection"));
			expired = arguments.get(Helpers.staticString("expired"));
		}
		
		if (null == collection)
		{
			// A missing collection becomes "standalone", the same value RpcMethods.getUsers sends
			// explicitly.
			collection = CoreFactory.createPrimitive(Helpers.staticString("standalone"));
		}
		
		if (null == expired)
		{
			// A missing expired flag defaults to true, while RpcMethods.getUsers always sends
			// false.
			expired = CoreFactory.createPrimitive(true);
		}
		
		// UsersResponse receives briroto first, then collection, then expired.
		GArray<Object> array = RpcMessages.packParameters(_briroto, collection, expired);
		new UsersResponse().call(gateway, connection, array);
	}
}
