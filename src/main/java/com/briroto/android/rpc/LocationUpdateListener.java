/*
 * Turns ticket and platform events into "location_update" messages and standalone users requests
 * on one connection. A ticket track change sends the ticket at once, and a destination change
 * sends a standalone users request. Platform location events for the device owner are buffered in
 * pendingLocations. The first one, and then each batch of BATCH_SIZE, is handed to the owner's
 * active ticket track and sent, after which the buffer is cleared.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.api.GUserManager;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GLocation;
import com.briroto.android.hal.GLinkedList;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GTrackPrivate;

/* package */ class LocationUpdateListener
        implements GEventListener
{
    private GBrirotoPrivate briroto;
    private GMessageGateway gateway;
    private GConnection connection;
    private String userId;
    private String inviteCode;
    /**
     * True until the first platform location is sent, so the client gets one update at once before
     * batching begins.
     */
    private boolean first;
    private GLinkedList<GLocation> pendingLocations;

    /**
     * After the first send, a batch goes out once 5 locations are buffered. Trace: event 1 sends
     * its single location; events 2 to 6 fill the buffer to 5, and event 6 sends them.
     */
    private static final int BATCH_SIZE = 5;

    public LocationUpdateListener(GMessageGateway gtw, GConnection conn, GBrirotoPrivate provider, String id, String code)
    {
        connection = conn;
        gateway = gtw;
        briroto = provider;
        userId = id;
        inviteCode = code;
        first = true;
        pendingLocations = new GLinkedList<GLocation>();
    }

    private void sendLocationUpdate(GTicket ticket)
    {
        // Parameters are positional: provider, ticket, invite code, user id. The code or the id is
        // null, depending on how the listener was registered.
        connection.getProtocol().call(gateway, connection, Helpers.staticString("location_update"), RpcMessages.packParameters(briroto, ticket, inviteCode, userId));
    }

    private void sendStandalone()
    {
        UsersResponse standaloneReq = new UsersResponse();
        // The users request carries the primitive "standalone" followed by the primitive true.
        standaloneReq.call(gateway, connection, RpcMessages.packParameters(briroto, CoreFactory.createPrimitive(Helpers.staticString("standalone")), CoreFactory.createPrimitive(true)));
    }

    // GEventListener members
    @Override
    public void eventsOccurred(GBriroto provider, int category, int eventCode, Object obj)
    {
        if (category == BrirotoEvents.LISTENER_TICKET)
        {
            // eventCode is a bit mask, so a single event can carry both a track change and a
            // destination change and trigger both sends.
            if ((eventCode & BrirotoEvents.TICKET_TRACK_CHANGED) != 0)
            {
                sendLocationUpdate((GTicket) obj);
            }

            if ((eventCode & BrirotoEvents.TICKET_DESTINATION_CHANGED) != 0)
            {
                sendStandalone();
            }
        }

        if (category == BrirotoEvents.LISTENER_PLATFORM)
        {
            // Listen for self updates
            if ((eventCode & BrirotoEvents.PLATFORM_LOCATION) != 0)
            {
                GUserManager userManager = provider.getUserManager();
                GUser self = userManager.getSelf();
                GTicket tick = self.getActive();
                GLocation loc;

                // Make sure pendingLocations list is properly populated before sending the update to client
                if (tick.getTrack().length() == 0)
                {
                    loc = self.getLocation();
                    pendingLocations.addLast(loc);
                }
                else
                {
                    loc = tick.getTrack().getLocations().getLast();
                    pendingLocations.addLast(loc);
                }

                // Send the location_update message on the first update or once a full batch is pending
                if (pendingLocations.length() >= BATCH_SIZE || first)
                {
                    first = false;
                    GTrackPrivate glmUserActiveTicketTrack;
                    glmUserActiveTicketTrack = (GTrackPrivate) tick.getTrack();
                    // The buffered batch is set on the active ticket's track before the ticket is
                    // sent, so the update carries the pending locations.
                    glmUserActiveTicketTrack.setNewLocations(pendingLocations);
                    sendLocationUpdate(tick);
                    // Clearing after the send starts the next batch count from zero.
                    pendingLocations.clear();
                }
            }
        }
    }
}
