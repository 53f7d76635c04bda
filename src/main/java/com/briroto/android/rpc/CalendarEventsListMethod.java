package com.briroto.android.rpc;

import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GCalendarEvent;
import com.briroto.android.lib.GTicketPrivate;

class CalendarEventsListMethod implements GRpcMethod
{
    @Override
    public String getName() {
        return Helpers.staticString("calendar_events_list");
    }

    /**
     * Index 1 of args must hold the calendar events. All-day events are dropped, and each kept
     * ticket gets a duration of 30 * 60 * 1000 = 1,800,000 milliseconds. When no events remain, no
     * message is sent.
     */
    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> args) {
        // Get calendar events array
        GArray events = (GArray)args.at(1);

        int count = events.length();
        GVector<GTicket> tickets = new GVector<GTicket>(count);

        // Loop through all events
        for (int i = 0; i < count; ++i)
        {
            // Get event
            GCalendarEvent event = (GCalendarEvent)events.at(i);

            // Only non-all day events
            if(!event.isAllDay()) {
                // Convert to ticket
                GTicketPrivate ticket = (GTicketPrivate)event.toTicket();

                // Set name to event title
                ticket.setName(event.getTitle());

                // Set duration to 30 minutes
                ticket.setDuration(30 * 60 * 1000);

                // Append to array
                tickets.addElement(ticket);
            }
        }

        // Did we collect any tickets?
        if (0 != tickets.length())
        {
            // Create message
            GPrimitive msg = RpcMessages.createMessage(getName());

            // Populate body
            GPrimitive body = CoreFactory.createPrimitive(1);
            // Uses the default putTickets, so every ticket is sent with state expired and without
            // start or end time.
            TicketSerializer.putTickets(tickets, body);
            msg.put(Helpers.staticString("body"), body);

            // Send message
            gateway.sendData(connection, msg);
        }
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive msg, GArray<Object> callbacks) {
        // Resolve sink
        GEventSink sink = RpcMessages.consumerUnpackSink(callbacks);

        // Parse tickets
        GVector<GTicket> tickets = new GVector<GTicket>();
        // A missing body gives an empty list, and that empty list is still delivered to the sink.
        TicketSerializer.readTickets(tickets, msg.get(Helpers.staticString("body")));

        // Fire off calendar events event
        sink.eventsOccurred(null, RpcEvents.LISTENER_CONSUMER, RpcEvents.CONSUMER_MESSAGE_CALENDAR_EVENTS, tickets);
    }
}
