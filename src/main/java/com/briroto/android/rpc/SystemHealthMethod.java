/*
 * Implements the "get_system_health" RPC. call sends a request with no arguments, and handle
 * answers at once by running SystemHealthResponse with the params it was given.
 */
package com.briroto.android.rpc;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class SystemHealthMethod implements GRpcMethod 
{
	public SystemHealthMethod() { }
	
	// GRpcMethod
	
	@Override
	public String getName()
	{
		return Helpers.staticString("get_system_health");
	}
	
	@Override
	public void call(GMessageGateway gateway, GConnection connection, GArray<Object> params)
	{
		gateway.sendData(connection, RpcMessages.createMessage(getName()));
	}
	
	@Override
	public void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> params)
	{
		// The incoming message is not read; the received params are forwarded unchanged to build
		// the reply.
		new SystemHealthResponse().call(gateway, connection, params);
	}
}
