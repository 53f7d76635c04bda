/*
 * Implements the "invite_avatar" RPC in both directions. call writes the invite's fields and its
 * encoded avatar into one body dictionary and sends it. handle rebuilds an invite from a received
 * body, decodes the avatar, stores the image in the sink's object cache for that connection under
 * cacheKey, and raises an invite-avatar consumer event. cacheKey is shared with
 * RpcMethods.getInviteAvatar, which looks in the object cache under the same key before sending a
 * request over the wire.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GImage;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.BrirotoTools;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GImagePrivate;
import com.briroto.android.lib.GInvitePrivate;

class InviteAvatarMethod implements GRpcMethod 
{
	// GRpcMethod

	@Override
	public String getName()
	{
		return Helpers.staticString("invite_avatar");
	}

	@Override
	public void call(GMessageGateway gateway, GConnection connection, GArray<Object> params)
	{
		// params[1] is the invite, because sendInviteAvatar packs briroto first. Nothing is sent
		// if the invite has no avatar or encoding returns null.
		GInvitePrivate invite = (GInvitePrivate)params.at(1);
		GImage avatar = invite.getAvatar();
		if (null != avatar)
		{
			String data = ImageCodec.encodeImage(avatar.getDrawable());
			if (null != data)
			{
				GPrimitive message = RpcMessages.createMessage(getName());
				// 2 = dictionary primitive
				GPrimitive entity = CoreFactory.createPrimitive(2);
				{
					// The invite fields and the nested "avatar" dictionary end up side by side in
					// the same entity.
					TicketSerializer.putInvite(invite, entity);
					GPrimitive image = CoreFactory.createPrimitive(2);
					{
						ImageCodec.putImageData(data, image);
					}
					entity.put(Helpers.staticString("avatar"), image);
				}
				message.put(Helpers.staticString("body"), entity);
				gateway.sendData(connection, message);
			}
		}
	}

	@Override
	public void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> params)
	{
		// The sink is unpacked before the body check, so it is needed even when the body is
		// missing.
		GRpcComponent sink = (GRpcComponent)RpcMessages.consumerUnpackSink(params);

		GPrimitive body = message.get(Helpers.staticString("body"));
		if (null != body)
		{
			// The invite starts blank and parseInvite then fills it from the body, so cacheKey
			// below sees the type and address from the message.
			GInvitePrivate invite = (GInvitePrivate)BrirotoFactory.createInvite(6, null, null);
			TicketSerializer.parseInvite(invite, body);
			GPrimitive avatar = body.get(Helpers.staticString("avatar"));
			if (null != avatar)
			{
				String data = avatar.getString(Helpers.staticString("data"));
				GDrawable drawable = ImageCodec.decodeImage(data);
				if (null != drawable)
				{
					GImagePrivate image = (GImagePrivate)BrirotoFactory.createImage(drawable);
					image.setState(2);
					invite.setAvatar(image);
					// The key is derived from the parsed invite, matching the key getInviteAvatar
					// builds for the same type and address, so a later lookup can be served from
					// the cache.
					sink.getObjectCache(connection).cache(cacheKey(invite), image);
					// Notify that the invite object has changed
					sink.eventsOccurred(null, RpcEvents.LISTENER_CONSUMER, RpcEvents.CONSUMER_MESSAGE_INVITE_AVATAR, invite);
				}
			}
		}
	}

	public static String cacheKey(GInvite invite)
	{
		StringBuilder result = new StringBuilder(128);
		result.append("invite://");
		result.append(BrirotoTools.inviteTypeEnumToString(invite.getType()));
		String address = invite.getAddress();
		if (!Helpers.isEmpty(address))
		{
			result
				.append('/')
				.append(address);
		}
		result.append("/avatar");
		return result.toString();
	}
}
