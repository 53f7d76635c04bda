/*
 * Refreshes a ticket the client already holds by reusing the invite fetch and merging the reply
 * into the stored ticket and user. The constructor passes no listener and zero flags, and takes
 * the ticket's stored next cursor for the URL. handleTicket compares the decoded ticket with the
 * stored one field by field and applies what changed. It also merges or replaces the location
 * track and applies property rows and invite changes. It then fires one combined ticket event
 * whose bits name every change. Group and request payloads, like any failure, go to handleFailure,
 * which invalidates the ticket or only marks it, depending on standalone status and cursor.
 */
package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.GDataRow;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTrack;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GLocation;
import com.briroto.android.hal.GHashtable;

class TicketMergeRequest extends InviteRequest
{
    protected GTicketPrivate ticket;
    protected GUserPrivate user;

    public TicketMergeRequest(GBrirotoPrivate briroto, GUserPrivate user, GTicketPrivate ticket, boolean force)
    {
        super(briroto, ticket.getCode(), null, 0, null);
        this.user = user;
        this.ticket = ticket;
        // When force is false, the base class url adds limit=0 to the request.
        this.unlimited = force;
        this.nextCursor = this.ticket.getNext();
    }

    @Override
    public boolean userAgent() { return false; }

    /*
     * @see com.briroto.android.lib.InviteRequest#handleTicket()
     */
    @Override
    protected boolean handleTicket()
    {
        TicketUpdateData data = response.ticketData;
        GUserPrivate updateUser = data.user;
        GTicketPrivate updateTicket = data.ticket;

        long now = _briroto.getTime();

        // The merge runs only while the user is attached to a briroto and the ticket still has a
        // parent; otherwise the response is dropped.
        if ((null != user.getBriroto()) && (null != ticket.getParent()))
        {
            // The stored user is merged from the payload user first, separately from the ticket
            // changes below.
            user.merge(updateUser, _briroto);

            // Bitmask of ticket change events built up below and sent once at the end; zero means
            // nothing changed.
            int events = 0;

            // Update the next cursor
            ticket.setNext(updateTicket.getNext());

            long startTime = updateTicket.getStartTime();
            // A zero start or expire time in the update never overwrites the stored value. Both
            // kinds of change share the duration event bit.
            if ((0 != startTime) && (ticket.getStartTime() != startTime))
            {
                ticket.setStartTime(startTime);
                events |= BrirotoEvents.TICKET_DURATION_CHANGED;
            }

            long expireTime = updateTicket.getExpireTime();
            if ((0 != expireTime) && (ticket.getExpireTime() != expireTime))
            {
                ticket.setExpireTime(expireTime, true);
                events |= BrirotoEvents.TICKET_DURATION_CHANGED;
            }

            // A field is copied when the update carries it, or when a removal flagged it. In that
            // case the copied value is whatever the update ticket holds, typically nothing.
            if (data.hasMessage || (null != updateTicket.getMessage()))
            {
                ticket.setMessage(updateTicket.getMessage());
                events |= BrirotoEvents.TICKET_MESSAGE_CHANGED;
            }
            if (data.hasDestination || (null != updateTicket.getDestination()))
            {
                ticket.setDestination(updateTicket.getDestination());
                events |= BrirotoEvents.TICKET_DESTINATION_CHANGED;
            }
            if (data.hasOwner || (null != updateTicket.getOwner()))
            {
                ticket.setOwner(updateTicket.getOwner());
                events |= BrirotoEvents.TICKET_TRANSFERRED;
            }
            // An eta removal clears both eta and route and raises both events, ignoring any eta or
            // route in the same update.
            if (data.hasEta)
            {
                ticket.setEta(0, 0);
                ticket.setRoute(null);
                events |= BrirotoEvents.TICKET_ETA_CHANGED;
                events |= BrirotoEvents.TICKET_ROUTE_CHANGED;
            }
            else
            {
                long remainingDuration = updateTicket.getEtaRaw();
                long eta = updateTicket.getEtaTs();
                // The eta is applied only when both duration and timestamp are non-zero. For
                // example, duration 300 with timestamp 0 leaves the stored eta untouched.
                if ((0 != remainingDuration) && (0 != eta))
                {
                    ticket.setEta(eta, remainingDuration);
                    events |= BrirotoEvents.TICKET_ETA_CHANGED;
                }
                GTrack route = updateTicket.getRoute();
                if (null != route)
                {
                    ticket.setRoute(route);
                    events |= BrirotoEvents.TICKET_ROUTE_CHANGED;
                }
            }
            if (data.hasTravelMode || (null != updateTicket.getTravelMode()))
            {
                ticket.setTravelMode(updateTicket.getTravelMode());
                events |= BrirotoEvents.TICKET_TRAVEL_MODE_CHANGED;
            }

            GTrackPrivate track = (GTrackPrivate)updateTicket.getTrack();
            // An update with no track points leaves the stored track and the user's location
            // unchanged.
            if (track.length() > 0)
            {
                // Set or merge?
                GTrackPrivate trackPriv = (GTrackPrivate)ticket.getTrack();
                // On a full update the received points replace the stored track outright.
                if (data.fullUpdate)
                {
                    trackPriv.setLocations(track.getLocationsRaw());
                    // All received locations replace the track, so clear the new location cache.
                    trackPriv.setNewLocations(null);
                }
                else
                {
                    // Remember if there was a location to 'chain' the merged list with
                    GLocation chainLoc = null;
                    // Otherwise the stored track is first trimmed to the configured length at the
                    // current time. The chain point below is therefore taken from what survives
                    // the trim.
                    trackPriv.trim(now, false, _briroto.getConfig().getTrackTrimLength());
                    if (trackPriv.length() > 0)
                    {
                        // Chaining on the existing merged list
                        chainLoc = trackPriv.getLocationsRaw().getLast();
                    }
                    // Merge in the new data, and ensure that the new locations are properly kept in sync.
                    GLocation loc = track.getLocationsRaw().getLast();
                    // The merge is given the time of the last received location.
                    trackPriv.merge(track, loc.getTime());
                    if (null != chainLoc)
                    {
                        // The last point from before the merge is put at the front of the
                        // new-location list, linking that list to the existing track.
                        trackPriv.getNewLocationsRaw().addFirst(chainLoc);
                    }
                }
                if (trackPriv.length() > 0)
                {
                    // The user's location follows the last point of the resulting track.
                    user.setLocation(trackPriv.getLocationsRaw().getLast());
                }

                events |= BrirotoEvents.TICKET_TRACK_CHANGED;
            }

            // Add in all the adhoc data for the ticket
            int propCount = data.properties.size();
            if (propCount > 0)
            {
                // Each row is stored on the ticket, and a visibility row also triggers
                // visibilityChanged. All rows then go out in a single appended event, separate
                // from the events mask.
                for(int ii=0; ii< propCount; ii++)
                {
                    GDataRow dataRow = data.properties.elementAt(ii);
                    ticket.setPropertyData(dataRow);
                    String name = dataRow.getName();
                    if (name.equals("visibility"))
                    {
                        ticket.visibilityChanged();
                    }
                }
                DataRowEvent dre = new DataRowEvent(ticket, data.properties);
                ticket.eventsOccurred(_briroto, BrirotoEvents.LISTENER_TICKET, BrirotoEvents.TICKET_DATA_APPENDED, dre);
            }
            propCount = data.removedProperties.size();
            if (propCount > 0)
            {
                for(int ii=0; ii< propCount; ii++)
                {
                    GDataRow dataRow = data.removedProperties.elementAt(ii);
                    // Removed rows are cleared by partner id and name, then reported together in
                    // one cleared event.
                    ticket.clearProperty(dataRow.getPartnerId(), dataRow.getName());
                }
                DataRowEvent dre = new DataRowEvent(ticket, data.removedProperties);
                ticket.eventsOccurred(_briroto, BrirotoEvents.LISTENER_TICKET, BrirotoEvents.TICKET_DATA_CLEARED, dre);
            }

            // Lastly, update the invites. A full update replaces the existing invites,
            // so they are cleared first after working out which ones were added or removed.
            if (data.fullUpdate)
            {
                GArray<GInvite> oldInvites = ticket.getInvites();
                int oldCount = oldInvites.length();
                GArray<GInvite> newInvites = updateTicket.getInvites();
                int newCount = newInvites.length();
                if (oldCount > 0)
                {
                    if (newCount > 0)
                    {
                        // Old invites are keyed by code. Each new code either removes its entry or
                        // marks a send, so leftover entries are invites that disappeared. For
                        // example, old {a, b} and new {b, c}: c raises INVITE_SENT and the
                        // leftover a raises INVITE_REMOVED.
                        GHashtable table = new GHashtable();
                        for(int ii=0; ii<oldCount; ++ii)
                        {
                            GInvite oldInvite = oldInvites.at(ii);
                            table.put(oldInvite.getCode(), oldInvite);
                        }
                        for(int ii=0; ii<newCount; ++ii)
                        {
                            GInvite newInvite = newInvites.at(ii);
                            String code = newInvite.getCode();
                            if (table.containsKey(code))
                            {
                                table.remove(code);
                            }
                            else
                            {
                                events |= BrirotoEvents.TICKET_INVITE_SENT;
                            }
                        }
                        if (table.size() > 0)
                        {
                            events |= BrirotoEvents.TICKET_INVITE_REMOVED;
                        }
                    }
                    else
                    {
                        events |= BrirotoEvents.TICKET_INVITE_REMOVED;
                    }
                }
                else
                {
                    if (newCount > 0)
                    {
                        events |= BrirotoEvents.TICKET_INVITE_SENT;
                    }
                }
                // The old invites are dropped here and the loop below re-adds the update's
                // invites, so a full update rebuilds the ticket's invite list from the update.
                ticket.removeAllInvites();
            }

            GArray<GInvite> invites = updateTicket.getInvites();
            int count = invites.length();
            if (count > 0)
            {
                for(int ii=0; ii<count; ++ii)
                {
                    GInvite invite = invites.at(ii);
                    ticket.addInviteCore(invite);
                }
                // On a full update the sent bit was already decided by the comparison above, so it
                // is not set unconditionally here.
                if (!data.fullUpdate)
                {
                    events |= BrirotoEvents.TICKET_INVITE_SENT;
                }
            }

            count = data.removedInvites.length();
            if (count > 0)
            {
                for (int ii=0; ii < count; ++ii)
                {
                    GInvite oldInvite = data.removedInvites.at(ii);
                    String code = oldInvite.getCode();
                    // Removals are matched by code against the ticket. Codes the ticket lacks are
                    // skipped, but they still raise the removed event.
                    GInvite invite = ticket.findInviteByCode(code);
                    if (null != invite)
                    {
                        ticket.removeInvite(invite, false);
                    }
                }
                events |= BrirotoEvents.TICKET_INVITE_REMOVED;
            }

            if (events != 0)
            {
                ticket.eventsOccurred(_briroto, BrirotoEvents.LISTENER_TICKET, events, ticket);
            }

            // True if we updated any data
            if (events != 0)
            {
                // Any change also records a platform user-changed event with the server post
                // component.
                _briroto.getServerPost().rememberEvents(BrirotoEvents.PLATFORM_USER_CHANGED);
            }

            // State is recomputed only once the expire time lies in the past.
            if (ticket.getExpireTime() < now)
            {
                ticket.updateState(now);
            }

            // If it's marked completed on the server, it better be completed here too.
            if (updateTicket.isCompletedRaw())
            {
                ticket.setCompleted();
            }
        }
        // Returns true even when the user is detached or the ticket has no parent and nothing was
        // merged.
        return true;
    }

    /*
     * @see com.briroto.android.lib.InviteRequest#handleGroupInvite()
     */
    @Override
    protected boolean handleGroupInvite()
    {
        // A merge handles only ticket payloads, so a group reply goes to failure handling.
        return this.handleFailure();
    }

    /*
     * @see com.briroto.android.lib.InviteRequest#handleTicketRequest()
     */
    @Override
    protected boolean handleTicketRequest()
    {
        return this.handleFailure();
    }

    /*
     * @see com.briroto.android.lib.InviteRequest#handleFailure()
     */
    @Override
    protected boolean handleFailure()
    {
        // A standalone ticket is set to state 4, reported as an invalid code, and removed from its
        // user. The user itself is removed once it has no active standalone ticket left.
        if (ticket.isStandalone())
        {
            ticket.setState(4);
            ticket.eventsOccurred(_briroto, BrirotoEvents.LISTENER_TICKET, BrirotoEvents.TICKET_INVALID_CODE, ticket);
            user.removeTicket(ticket);
            if (null == user.getActiveStandalone())
            {
                ((GUserManagerPrivate)_briroto.getUserManager()).removeStandaloneUser(user);
            }
        }
        else
        {
            // Other tickets stay on the user. With a zero cursor they get state 4 and the
            // invalid-code event; with a non-zero cursor they only get state 64 and no event.
            if (0 == nextCursor)
            {
                ticket.setState(4);
                ticket.eventsOccurred(_briroto, BrirotoEvents.LISTENER_TICKET, BrirotoEvents.TICKET_INVALID_CODE, ticket);
            }
            else
            {
                ticket.setState(64);
            }
        }
        // Returning false makes process report the job as failed.
        return false;
    }
}
