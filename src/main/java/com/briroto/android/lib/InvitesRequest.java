package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.GLocationManager;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.GVector;

/**
 * Polls invite view status since the last refresh and applies the changes to the known tickets.
 */
class InvitesRequest extends ServerRequest {

    ////////////////////////////////////////////////////////////////////////////
    // Members
    ////////////////////////////////////////////////////////////////////////////

    private GBrirotoPrivate _briroto;

    private long invitesLastRefresh;

    private boolean siblingsAllowed;

    private InvitesResponse response;

    ////////////////////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////////////////////

    public InvitesRequest(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
        // The refresh time is read once at construction, so a URL rebuilt later still uses that
        // same value.
        invitesLastRefresh = _briroto.getCorrectedTime().getInvitesLastRefresh(true);
        siblingsAllowed = _briroto.areSiblingTicketsAllowed();
        response = new InvitesResponse();
        result = response;
    }

    ////////////////////////////////////////////////////////////////////////////
    // ServerRequest Members
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean url(StringBuilder builder)
    {
        // Build the URL
        builder.append("users/self/invites?only_views=true&since=");
        builder.append(invitesLastRefresh);
        // A since value of 0 means a full fetch, so expired invites are only asked for on
        // incremental polls.
        if (0 != invitesLastRefresh) {
            builder.append("&expired=true");
        }
        if (siblingsAllowed) {
            builder.append("&siblings=true");
        }

        return true;
    }

    @Override
    public boolean process() {
        // Check result
        boolean success = response.result.equals("ok");
        if (success) {
            // Applied only when the result is "ok"; a failed reply leaves the local state
            // untouched.
            applyInvites(_briroto, response);
        }

        return success;
    }

    @Override
    public void cancel()
    {
        // Hook up response
        response = new InvitesResponse();
        // A fresh response drops any partial data from the cancelled attempt.
        result = response;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Public Methods
    ////////////////////////////////////////////////////////////////////////////

    public static void applyInvites(GBrirotoPrivate briroto, InvitesResponse response)
    {
        // Copy over the location profile prop
        if (null != response.locationProfile) {
            GLocationManager locationManager = briroto.getLocationManager();
            locationManager.enableProfiles(true);
            locationManager.updateProfile(response.locationProfile);
        }

        // Make sure and save last refresh time
        if (0 !=  response.lastRefresh) {
            // A value of 0 means the server sent no refresh time, so the stored value is kept.
            briroto.getCorrectedTime().setInvitesLastRefresh(response.lastRefresh);
        }

        // Some tickets need to send change events
        GVector tickets = new GVector();

        // Figure out last time of view
        long lastViewTime = 0;

        // Grab things
        GHistoryManagerPrivate historyManager = (GHistoryManagerPrivate)briroto.getHistoryManager();
        int endIdx = response.invites.size();

        // Process each invite
        for (int idx = 0; idx < endIdx; ++idx) {
            // See if we already know of this ticket
            GInvitePrivate invite = response.invites.elementAt(idx);
            String ticketId = invite.getTicketId();
            GTicketPrivate ticket = (GTicketPrivate)historyManager.findTicketByTicketId(ticketId);
            // An invite is merged only when both the ticket and an invite with the same code
            // already exist.
            if (null != ticket) {
                // See if we have an invite for this code
                GInvitePrivate existing = (GInvitePrivate)ticket.findInviteByCode(invite.getCode());
                if (null != existing) {
                    // Check view time
                    long ivlastViewTime = invite.getLastViewTime();

                    // Simple statistics
                    int viewers = invite.getViewers();
                    int viewing = invite.getViewing();

                    // Need to update?
                    if ((existing.getLastViewTime() != ivlastViewTime) || (existing.getViewers() != viewers) || (existing.getViewing() != viewing)) {
                        // Copy over view time and statistics
                        existing.setLastViewTime(ivlastViewTime);
                        existing.setViewers(viewers);
                        existing.setViewing(viewing);

                        // Add to tickets that need change events
                        if (!tickets.contains(ticket)) {
                            tickets.addElement(ticket);
                        }

                        // Own ticket?
                        if (ticket.isMine()) {
                            // Update last view
                            if (ivlastViewTime > lastViewTime) {
                                lastViewTime = ivlastViewTime;
                            }
                        }
                    }

                    // Invite state
                    int state = invite.getState();
                    // State 0 means no status was parsed, so the existing state is not
                    // overwritten.
                    if (0 != state) {
                        if (existing.getState() != state) {
                            // Copy over new state
                            existing.setState(state);

                            // Simple event
                            if (4 == state) {
                                // Add approved event
                                ticket.eventsOccurred(briroto, BrirotoEvents.LISTENER_TICKET, BrirotoEvents.TICKET_INVITE_SENT, ticket);
                            } else if (8 == state) {
                                // Add denied event
                                ticket.eventsOccurred(briroto, BrirotoEvents.LISTENER_TICKET, BrirotoEvents.TICKET_INVITE_FAILED, ticket);
                            }
                        }
                    }
                }
            } else {
                // Create tentative ticket
                ticket = new TicketImpl(false);
                ticket.setId(ticketId);

                // Refresh ticket
                briroto.getTicketProtocol().refreshTicket(ticket, true);
            }
        }

        // Any data to refresh?
        if (response.refreshHistory) {
            // The history sync happens before the last view time is set and before any change
            // events go out.
            historyManager.syncRefresh();
        }

        // Update last view time
        historyManager.setLastViewTime(lastViewTime, true, false);

        // Walk tickets and issue change events
        int changeEndIdx = tickets.size();
        // For every changed ticket the watching state is updated first, then a ticket event and a
        // general event are sent.
        for (int changeIdx = 0; changeIdx < changeEndIdx; ++changeIdx) {
            // Grab ticket
            GTicketPrivate ticket = (GTicketPrivate)tickets.elementAt(changeIdx);

            // Force a watching state update
            ticket.updateWatchingState();

            // Issue ticket change event
            ticket.eventsOccurred(briroto, BrirotoEvents.LISTENER_TICKET, BrirotoEvents.TICKET_INVITE_UPDATED, ticket);

            // Issue change in general too
            briroto.eventsOccurred(briroto, BrirotoEvents.LISTENER_PLATFORM, BrirotoEvents.PLATFORM_TICKET_CHANGED, ticket);
        }

        // Walk the active tickets and update the watching state of those not handled above
        GArray<GTicket> allTickets = historyManager.getTickets();
        // endIdx is reused here for the history list, which is no longer the invite count.
        endIdx = allTickets.length();
        for (int idx = 0; idx < endIdx; ++idx) {
            // Grab ticket
            GTicketPrivate ticket = (GTicketPrivate)allTickets.at(idx);

            // Still an active ticket?
            if (ticket.isActive()) {
                // Updated already?
                if (tickets.contains(ticket)) {
                    // Already handled
                    tickets.removeElement(ticket);
                } else if (ticket.updateWatchingState()) {
                    // Issue ticket change event
                    ticket.eventsOccurred(briroto, BrirotoEvents.LISTENER_TICKET, BrirotoEvents.TICKET_INVITE_UPDATED, ticket);

                    // Issue change in general too
                    briroto.eventsOccurred(briroto, BrirotoEvents.LISTENER_PLATFORM, BrirotoEvents.PLATFORM_TICKET_CHANGED, ticket);
                }
            } else {
                // No more active tickets
                break;
            }
        }

        // Issue new server post rate
        if (0 != response.postRate) {
            // A rate of 0 means the server sent none; the long is narrowed to int.
            briroto.getServerPost().setServerPostRate( (int)response.postRate );
        }
    }
}
