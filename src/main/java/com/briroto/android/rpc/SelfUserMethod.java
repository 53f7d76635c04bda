/*
 * Exchanges the local user's identity under "self_user". call reads the self user from the user
 * manager and sends its id and nickname. handle builds a user marked as self from the received id
 * and name and passes it to the consumer sink.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GUser;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GUserPrivate;
import com.briroto.android.lib.LibFactory;

class SelfUserMethod
	implements GRpcMethod
{
	public String getName()
	{
		return Helpers.staticString("self_user");
	}

	public void call(GMessageGateway gateway, GConnection connection, GArray<Object> p)
	{
		GBrirotoPrivate briroto = RpcMessages.providerUnpackBriroto(p);

		GPrimitive req = RpcMessages.createMessage(getName());

		GUser self = briroto.getUserManager().getSelf();
		GPrimitive body = CoreFactory.createPrimitive(2);
		// id and name are wrapped as primitives before being put, rather than being put as plain
		// strings.
		GPrimitive id = CoreFactory.createPrimitive(self.getId());
		body.put(Helpers.staticString("id"), id);
		GPrimitive name = CoreFactory.createPrimitive(self.getNickname());
		body.put(Helpers.staticString("name"), name);
		req.put(Helpers.staticString("body"), body);

		gateway.sendData(connection, req);
	}

	public void handle(GMessageGateway gateway, GConnection connection, GPrimitive primitive, GArray<Object> p)
	{
		GEventSink sink = RpcMessages.consumerUnpackSink(p);
		GUserPrivate user = LibFactory.createUser();
		GPrimitive body = primitive.get(Helpers.staticString("body"));
		// body is read without a null check, so an incoming message must carry one or getString is
		// called on null.
		String id = body.getString(Helpers.staticString("id"));
		String name = body.getString(Helpers.staticString("name"));

		user.setSelf(true);
		user.setId(id);
		// A missing id or name is passed on as whatever getString returns for an absent key.
		user.setNicknameCore(name);
		sink.eventsOccurred(null, RpcEvents.LISTENER_CONSUMER, RpcEvents.CONSUMER_MESSAGE_SELF_USER, user);
	}
}
