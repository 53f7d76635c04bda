package com.briroto.android.lib;

import com.briroto.android.core.GLatLng;

/**
 * Manages the active tickets.
 */
/* package */ interface TicketManager extends GDirectionsListener
{
    /**
     * Starts the manager.
     *
     * @param briroto The briroto instance
     */
    /* package */ void start(GBrirotoPrivate briroto);

    /**
     * Stops the manager.
     */
    /* package */ void stop();

    /**
     * Adds a ticket to update location to.
     *
     * @param ticket Ticket to add.
     */
    /* package */ void addTicket(GTicketPrivate ticket);

    /**
     * Removes a ticket from the tickets being updated.
     *
     * @param ticket Ticket to remove.
     */
    /* package */ void removeTicket(GTicketPrivate ticket);

    /**
     * Returns the destination of the managed tickets.
     *
     * @return Latlng of the destination.
     */
    /* package */ GLatLng getDestination();

    /* package */ boolean hasTickets();

    /**
     * Immediately flush all ticket metadata.
     */
    /* package */ void updateRoute();

}
