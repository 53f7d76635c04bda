/*
 * Static entry points that turn typed calls into named RPC invocations on a GRpcComponent. The
 * notification senders near the top call sink.invoke directly. Where they take a briroto, they
 * pack it first and most pass a connection. The requests below route through invoke, which drops
 * the call when the component is null. Numbers, booleans and strings are wrapped with
 * CoreFactory.createPrimitive, and ints are widened to long first. getInviteAvatar checks the
 * component's object cache before issuing a request.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GImage;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.api.GUserTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GInvitePrivate;
import com.briroto.android.lib.GTicketPrivate;

public class RpcMethods  
{
	/**
	 * These senders call sink.invoke directly, so a null sink throws instead of being ignored as
	 * in invoke below.
	 */
	public static void notifyOnTicketInvite(GRpcComponent sink, GConnection connection, GBriroto briroto, GUserTicket ticket)
	{
        sink.invoke(connection, Helpers.staticString("ticket_invite"), RpcMessages.packParameters(briroto, ticket));
	}
	
	public static void notifyOnRequestInvite(GRpcComponent sink, GConnection connection, GBriroto briroto, GUserTicket ticket)
	{
        sink.invoke(connection, Helpers.staticString("request_invite"), RpcMessages.packParameters(briroto, ticket));
	}
	
	/**
	 * Uses the invoke overload with no connection; type is widened to long before being wrapped.
	 */
	public static void dismissNotification(GRpcComponent sink, GBriroto briroto, int type, String id)
	{
        sink.invoke(Helpers.staticString("dismiss_notification"), RpcMessages.packParameters(briroto, CoreFactory.createPrimitive((long)type), id));
	}

	public static void sendFavoritesList(GRpcComponent sink, GBriroto briroto, GConnection connection)
	{
        sink.invoke(connection, Helpers.staticString("favorites_list"), RpcMessages.packParameters(briroto));
	}
	
    /**
     * The token array is passed through as the parameter list unchanged.
     */
    public static void sendSocialTokens(GRpcComponent sink, GConnection connection, GArray<Object> tokens)
    {
        sink.invoke(connection, Helpers.staticString("social_tokens_list"), tokens);
    }

    /**
     * Briroto is packed first and the invite second, matching InviteAvatarMethod.call, which reads
     * the invite at index 1.
     */
    public static void sendInviteAvatar(GRpcComponent sink, GBriroto briroto, GConnection connection, GInvite invite)
    {
        sink.invoke(connection, Helpers.staticString("invite_avatar"), RpcMessages.packParameters(briroto, invite));
    }

    public static void sendErrorResponse(GRpcComponent sink, GConnection connection, GArray<Object> params)
    {
        sink.invoke(connection, Helpers.staticString("error_response"), params);
    }

	public static void getFavorites(GRpcComponent sink)
	{
		// Requests without arguments pass null as the parameter array.
		invoke(sink, Helpers.staticString("get_favorites"), null);
	}
	
	public static void getDestinations(GRpcComponent sink)
	{
		invoke(sink, Helpers.staticString("get_destinations"), null);
	}
	
	public static void sendRequest(GRpcComponent sink, GTicket ticket)
	{
		invoke(sink, Helpers.staticString("send_request"), RpcMessages.packParameters(ticket));
	}

	public static void sendTicket(GRpcComponent sink, GTicket ticket)
	{
		invoke(sink, Helpers.staticString("send_ticket"), RpcMessages.packParameters(ticket));
	}
	
	public static void expireTicket(GRpcComponent sink, GTicket ticket)
	{
		// A null ticket yields null parameters instead of a dereference; the other ticket senders
		// pass the ticket without a check.
		invoke(sink, Helpers.staticString("expire_ticket"), null == ticket ? null : RpcMessages.packParameters(ticket.getId()));
	}
	
	public static void modifyTicket(GRpcComponent sink, GTicket ticket, long duration)
	{
		invoke(sink, Helpers.staticString("modify_ticket"), RpcMessages.packParameters(ticket, CoreFactory.createPrimitive(duration)));
	}
	
	public static void getSharingState(GRpcComponent sink)
	{
		invoke(sink, Helpers.staticString("get_sharing_state"), null);
	}
	
	public static void getSystemHealth(GRpcComponent sink)
	{
		invoke(sink, Helpers.staticString("get_system_health"), null);
	}
	
	public static void getPendingNotifications(GRpcComponent sink)
	{
		invoke(sink, Helpers.staticString("get_pending_notifications"), null);
	}
	
	public static void getCalendarEvents(GRpcComponent sink)
	{
		invoke(sink, Helpers.staticString("get_calendar_events"), null);
	}
	
	public static void getCallLog(GRpcComponent sink)
	{
		invoke(sink, Helpers.staticString("get_call_log"), null);
	}
	
	public static void getPhoneFavorites(GRpcComponent sink)
	{
		invoke(sink, Helpers.staticString("get_phone_favorites"), null);
	}
	
    public static void getSocialTokens(GRpcComponent sink)
    {
        invoke(sink, Helpers.staticString("get_social_tokens"), null);
    }

    public static void getUsers(GRpcComponent sink)
	{
		// Asks for the "standalone" collection with expired set to false; UsersMethod.handle would
		// default expired to true if the value were left out.
		invoke(sink, Helpers.staticString("get_users"), RpcMessages.packParameters(CoreFactory.createPrimitive(Helpers.staticString("standalone")), CoreFactory.createPrimitive(false)));
	}
	
	public static void getUserAvatar(GRpcComponent sink, GUser user)
	{
		// The id goes in as a plain string, which UserAvatarMethod.call casts back from index 0.
		invoke(sink, Helpers.staticString("get_user_avatar"), RpcMessages.packParameters(user.getId()));
	}
	
	public static void stopWatchingUser(GRpcComponent sink, GUser user)
	{
		invoke(sink, Helpers.staticString("stop_watching_user"), RpcMessages.packParameters(user.getId()));
	}
	
	public static void getUserSnapshot(GRpcComponent sink, GUser user, int width, int height, String follow)
	{
		// The order id, width, height, follow matches the indices UserSnapshotMethod.call reads,
		// and width and height are widened to long.
		invoke(sink, Helpers.staticString("get_user_snapshot"), RpcMessages.packParameters(user.getId(), CoreFactory.createPrimitive((long)width), CoreFactory.createPrimitive((long)height), CoreFactory.createPrimitive(follow)));
	}
	
	public static void responseToTicketInvite(GRpcComponent sink, GUserTicket ticket, boolean accepted)
	{
		invoke(sink, Helpers.staticString("ticket_invite_response"), RpcMessages.packParameters(ticket.getTicket().getCode(), CoreFactory.createPrimitive(accepted)));
	}
	
    public static void responseToRequestInvite(GRpcComponent sink, GUserTicket ticket, boolean accepted)
	{
		GTicketPrivate privateTicket = (GTicketPrivate) ticket.getTicket();
		invoke(sink, Helpers.staticString("request_invite_response"), RpcMessages.packParameters(privateTicket.getCode(), CoreFactory.createPrimitive(accepted)));
	}

	public static void getRecentTickets(GRpcComponent sink, boolean delta, boolean complete)
	{
		invoke(sink, Helpers.staticString("get_recent_tickets"), RpcMessages.packParameters(CoreFactory.createPrimitive(delta), CoreFactory.createPrimitive(complete)));
	}
	
	public static void getSelfUser(GRpcComponent sink)
	{
		invoke(sink, Helpers.staticString("get_self_user"), null);
	}
	
	public static void setBatteryForce(GRpcComponent sink)
	{
		invoke(sink, Helpers.staticString("set_battery_force"), null);
	}
	
	public static void getInviteAvatar(GRpcComponent component, GInvite invite)
	{
		if (null != component)
		{
			// On a hit the avatar is applied and the change event fired locally, with no RPC; on a
			// miss the invite itself is sent as the request parameter.
			GImage avatar = (GImage)component.getObjectCache(null).extract(InviteAvatarMethod.cacheKey(invite));
			if (null != avatar)
			{
				GInvitePrivate privateInvite = (GInvitePrivate)invite;
				privateInvite.setAvatar(avatar);
				// Notify that the invite object has changed
				component.eventsOccurred(null, RpcEvents.LISTENER_CONSUMER, RpcEvents.CONSUMER_MESSAGE_INVITE_AVATAR, invite);
			}
			else
			{
				// A null component skips both the cache lookup and the request, so nothing
				// happens.
				invoke(component, Helpers.staticString("get_invite_avatar"), RpcMessages.packParameters(invite));
			}
		}
	}
	
	public static void getLocationUpdates(GRpcComponent sink, String lat, String lon, String groupID)
	{
		// Coordinates and group id travel as string primitives, not numbers.
		invoke(sink, Helpers.staticString("get_location_updates"), RpcMessages.packParameters(CoreFactory.createPrimitive(lat), CoreFactory.createPrimitive(lon), CoreFactory.createPrimitive(groupID)));
	}

	public static void sendConsumerLocationData(GRpcComponent sink, GTicket ticket)
	{
		invoke(sink, Helpers.staticString("consumer_location_data"), RpcMessages.packParameters(ticket));
	}
	
	/**
	 * Drops the call silently when sink is null, which lets the request helpers above run before a
	 * component exists.
	 */
	public static void invoke(GRpcComponent sink, String method, GArray<Object> params)
	{
		if (null != sink)
		{
			sink.invoke(method, params);
		}
	}
}
