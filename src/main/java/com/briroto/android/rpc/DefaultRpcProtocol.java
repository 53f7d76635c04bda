/*
 * Maps RPC method names to handler objects and dispatches through them in both directions. call
 * sends an outgoing request by name, while handle parses an incoming JSON string, reads its
 * "method" field and passes the parsed message on. createDefault registers only the session
 * request and response methods, and upgrade adds the rest of a protocol version on top. Both
 * lookups return false rather than throw when a name is unknown, and the provider component treats
 * a false from handle as a reason to disconnect.
 */
package com.briroto.android.rpc;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

class DefaultRpcProtocol implements GRpcProtocol
{
    public DefaultRpcProtocol()
    {
        // do nothing
    }

    public static GRpcProtocol createDefault()
    {
        GRpcProtocol protocol = new DefaultRpcProtocol();
        protocol.addMethod(new SessionRequestMethod());
        protocol.addMethod(new SessionResponseMethod());
        return protocol;
    }

    /**
     * Keyed by getName(), so registering a second method with the same name replaces the first
     * rather than adding a duplicate.
     */
    public void addMethod(GRpcMethod method)
    {
        methods.put(method.getName(), method);
    }

    /**
     * Versions are cumulative: each branch first applies the previous one, so upgrade(1.2) runs
     * 1.1, which runs 1.0, and the table ends up with the 1.0 set plus the 1.1 and 1.2 additions.
     * Matching uses exact double equality, so only these five values are accepted; any other, such
     * as 1.5 or 2.0, adds nothing and returns false. Applying a version twice is harmless because
     * re-added names just replace their entries.
     */
    public boolean upgrade(double version)
    {
        boolean isValid = true;

        if (1.0 == version) {
            addMethod(new SessionInitMethod());
            addMethod(new GetFavoritesMethod());
            addMethod(new FavoritesListMethod());
            addMethod(new SocialTokensMethod());
            addMethod(new SocialTokensListMethod());
            addMethod(new GetCalendarEventsMethod());
            addMethod(new CalendarEventsListMethod());
            addMethod(new GetCallLogMethod());
            addMethod(new CallLogMethod());
            addMethod(new GetInviteAvatarMethod());
            addMethod(new InviteAvatarMethod());
            addMethod(new GetPendingNotificationsMethod());
            addMethod(new DismissNotificationMethod());
            addMethod(new SystemHealthMethod());
            addMethod(new SystemHealthResponse());
            addMethod(new SetBatteryForceMethod());
            addMethod(new GetRecentTicketsMethod());
            addMethod(new RecentTicketsListMethod());
            addMethod(new GetRecentTicketMethod());
            addMethod(new RecentTicketMethod());
            addMethod(new GetSharingStateMethod());
            addMethod(new SharingStateMethod());
            addMethod(new SendTicketMethod());
            addMethod(new ModifyTicketMethod());
            addMethod(new ExpireTicketMethod());
            addMethod(new SendRequestMethod());
            addMethod(new RequestInviteMethod());
            addMethod(new RequestInviteResponseMethod());
            addMethod(new UsersMethod());
            addMethod(new UsersResponse());
            addMethod(new UserAvatarMethod());
            addMethod(new UserAvatarResponse());
            addMethod(new UserSnapshotMethod());
            addMethod(new UserSnapshotResponse());
            addMethod(new TicketInviteMethod());
            addMethod(new TicketInviteResponseMethod());
        } else if (1.1 == version) {
            upgrade(1.0);   // apply previous version first
            addMethod(new ErrorResponseMethod());
            addMethod(new GetDestinationsMethod());
            addMethod(new DestinationsListMethod());
        } else if (1.2 == version) {
            upgrade(1.1);   // apply previous version first
            addMethod(new GetPhoneFavoritesMethod());
            addMethod(new PhoneFavoritesListMethod());
            addMethod(new StopWatchingUserMethod());
        } else if (1.3 == version) {
            upgrade(1.2);   // apply previous version first
            addMethod(new LegacyLocationUpdateMethod());
            addMethod(new GetLocationUpdatesMethod());
            addMethod(new GetSelfUserMethod());
            addMethod(new SelfUserMethod());
        } else if (1.4 == version) {
            upgrade(1.3);   // apply previous version first
            addMethod(new ConsumerLocationDataMethod());
            addMethod(new LocationUpdateMethod());
        } else {
            isValid = false;
        }

        return isValid;
    }

    public boolean call(GMessageGateway gateway, GConnection connection, String method, GArray<Object> parameters)
    {
        // Find the method in the list
        GRpcMethod call = methods.get(method);
        if (null == call) {
            // Returning false means nothing is sent; the components' invoke methods ignore this
            // result.
            return false;
        }

        // Call the method
        call.call(gateway, connection, parameters);
        return true;
    }

    public boolean handle(GMessageGateway gateway, GConnection connection, String data, GArray<Object> params)
    {
        // Empty data, JSON that does not parse, a missing or empty "method" field and an
        // unregistered name all end in false before any handler runs.
        if (Helpers.isEmpty(data)) {
            return false;
        }

        GPrimitive message = JsonSerializer.toPrimitive(data);
        if (null == message) {
            return false;
        }

        String method = message.getString(Helpers.staticString("method"));
        if (Helpers.isEmpty(method)) {
            return false;
        }

        GRpcMethod call = methods.get(method);
        if (null == call) {
            return false;
        }

        // The handler receives the whole parsed message, not just its body, plus the component's
        // params for reaching its event sink or briroto instance.
        call.handle(gateway, connection, message, params);
        return true;
    }

    private GHashtable<String, GRpcMethod> methods = new GHashtable<String, GRpcMethod>();
}
