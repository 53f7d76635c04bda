package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;

/**
 * Tickets are held both in order in the vector and by ID in the hashtable, so every add or remove
 * must update both.
 */
public class TicketStore implements GCommon
{
    public long timestamp;
    // we use vector of tickets to store ordered list of tickets
    public GVector<GTicketPrivate> tickets;
    // we use hashtable of tickets to store quick access to tickets
    public GHashtable<String, GTicketPrivate> ticketsById;
    // public state fields
    public long serverTime;

    public TicketStore()
    {
        // initialize member variables
        timestamp = 0;
        tickets = new GVector<>();
        ticketsById = new GHashtable<>();
        serverTime = 0;
    }
}
