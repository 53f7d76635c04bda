/*
 * Lets a client start or cancel live location updates for the device owner, another user or a
 * ticket. call sends a "command" plus optional "code" and "id" primitives. handle, on the provider
 * side, dispatches "register" or "unregister". The helpers then attach or detach a
 * LocationUpdateListener on the ticket or the provider, start or stop tracking, and record the
 * listener in the shared static activeListeners table. The provider is marked active after a
 * successful register and inactive after a successful unregister.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.api.GUserManager;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GUserManagerPrivate;

/* package */ class GetLocationUpdatesMethod
        implements GRpcMethod
{
    /**
     * Shared by all instances and connections. Keys are invite codes for ticket subscriptions and
     * user ids for user or self subscriptions, so each key holds at most one listener. The table
     * is created on the first register.
     */
    private static GHashtable<String, GEventListener> activeListeners;

    // GRpcMethod members
    @Override
    public String getName()
    {
        return Helpers.staticString("get_location_updates");
    }

    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> parameters)
    {
        // Parameters are positional: command, code, id. code and id may be null.
        GPrimitive command = (GPrimitive) parameters.at(0);
        GPrimitive code = (GPrimitive) parameters.at(1);
        GPrimitive id = (GPrimitive) parameters.at(2);

        GPrimitive msg = RpcMessages.createMessage(getName());
        GPrimitive params = CoreFactory.createPrimitive(2);
        params.put(Helpers.staticString("command"), command);
        // A null or empty code or id is left out, so the receiver reads it as null.
        if (code != null && !Helpers.isEmpty(code.getString())) {
            params.put(Helpers.staticString("code"), code);
        }
        if (id != null && !Helpers.isEmpty(id.getString())) {
            params.put(Helpers.staticString("id"), id);
        }
        msg.put(Helpers.staticString("arguments"), params);
        gateway.sendData(connection, msg);
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> context)
    {
        GBrirotoPrivate provider = RpcMessages.providerUnpackBriroto(context);
        GUserManagerPrivate uMgr = provider.getUserManagerPrivate();

        GPrimitive parms = message.get(Helpers.staticString("arguments"));
        if (parms != null) {
            String code = parms.getString(Helpers.staticString("code"));
            String id = parms.getString(Helpers.staticString("id"));
            String command = parms.getString(Helpers.staticString("command"));

            if (command != null) {
                if (Helpers.safeEquals(command, Helpers.staticString("register"))) {
                    // An unregister that arrives before any register finds the table null and does
                    // nothing.
                    if (activeListeners == null){
                        activeListeners = new GHashtable<String, GEventListener>();
                    }

                    // A listener is built for every register request but is stored only if
                    // registerListener succeeds.
                    LocationUpdateListener listener = new LocationUpdateListener(gateway, connection, provider, id, code);
                    if (registerListener(provider, uMgr, id, code, listener)) {
                        provider.setActive(true);
                    }
                } else if (Helpers.safeEquals(command, Helpers.staticString("unregister"))) {
                    if (activeListeners != null) {
                        if (unregisterListener(provider, uMgr, id, code)) {
                            provider.setActive(false);
                        }
                    }
                }
            }
        }
    }

    private static boolean registerListener(GBriroto provider, GUserManager uMgr, String id, String code, GEventListener listener)
    {
        // code wins over id: when both are present, only the ticket subscription is attempted.
        if (code != null) {
            // Registering for ticket
            if (activeListeners.get(code) == null) {
                GTicket ticket = uMgr.findTicketByInviteCode(code);
                if (ticket != null) {
                    ticket.addListener(listener);
                    activeListeners.put(code, listener);
                    uMgr.startTracking(ticket.getUser());
                    return true;
                }
            }
        } else if (id != null) {
            if (activeListeners.get(id) == null) {
                GUser user = uMgr.findUserByUserId(id);
                // Registering self
                if (user != null && user.isSelf()) {
                    provider.addListener(listener);
                    activeListeners.put(id, listener);
                    provider.getLocationManager().startLocation();
                    return true;
                }
                // Registering for user
                else if (user != null) {
                    // Another user is followed through their active ticket; if they have none,
                    // nothing is registered and false is returned.
                    GTicket ticket = user.getActive();
                    if (ticket != null) {
                        ticket.addListener(listener);
                        activeListeners.put(id, listener);
                        uMgr.startTracking(user);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean unregisterListener(GBriroto provider, GUserManager uMgr, String id, String code)
    {
        // Mirrors register: id is used only when no code is given.
        if (code == null && id != null) {
            // Unregistering for self
            GUser user = uMgr.findUserByUserId(id);
            // Both a found user and a stored listener are required, so an id that was never
            // registered returns false.
            GEventListener uListener = activeListeners.get(id);
            if (user != null && user.isSelf() && uListener != null) {
                provider.removeListener(uListener);
                activeListeners.remove(id);
                provider.getLocationManager().stopLocation(false);
                return true;
            }
            // Unregistering user case
            else if (user != null && uListener != null) {
                (user.getActive()).removeListener(uListener);
                activeListeners.remove(id);
                uMgr.stopTracking(user);
                return true;
            }
        } else if (code != null) {
            // Unregistering ticket case
            GTicket ticket = uMgr.findTicketByInviteCode(code);
            // The owner is looked up before removal so that tracking of that user can be stopped.
            GUser user = ticket != null ? ticket.getUser() : null;
            GEventListener tListener = activeListeners.get(code);
            // Removal needs both the ticket, still found by its code, and a stored listener for
            // that code.
            if (ticket != null && tListener != null) {
                ticket.removeListener(tListener);
                activeListeners.remove(code);
                uMgr.stopTracking(user);
                return true;
            }
        }
        // Returning false leaves the provider's active state unchanged.
        return false;
    }
}
