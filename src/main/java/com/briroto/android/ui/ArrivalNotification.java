/*
 * Posts an arrival notification for a ticket and drops it once the ticket reports expiry. The
 * constructor registers this object as a ticket listener. It then posts a notification whose tap
 * and swipe-away actions send the service action strings carrying the ticket id and this
 * notification's id. eventsOccurred waits for a ticket event with the expired bit set, then
 * unregisters from that ticket and cancels the notification.
 */
package com.briroto.android.ui;

import android.app.Notification;
import android.content.Intent;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.R;
import com.briroto.android.hal.BrirotoService;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.Debug;

class ArrivalNotification extends BaseNotification implements GEventListener
{
    ArrivalNotification(NotificationProvider host, GTicket ticket, long when)
    {
        super(host);
        arrivalProvider = host;
        try
        {
            String id = ticket.getId();

            // A ticket with an empty id gets no listener and no notification, though the base
            // constructor has already taken a notification id.
            if (!Helpers.isEmpty(id))
            {
                // Register for updates
                ticket.addListener(this);

                // Setup arrival notification
                String notificationText = (String)host.m_service.getText(R.string.arrived_at_destination);
                builder.setTicker(notificationText)
                       .setSmallIcon(host.m_resourceGateway.getDrawable(10))   // 10 - is a hardcoded key for arrival notification
                       .setWhen(when)
                       .setAutoCancel(true)
                       .setOnlyAlertOnce(true)
                       .setDefaults(Notification.DEFAULT_LIGHTS)
                       .setVibrate(new long[]{0, 50, 30, 50, 70, 50, 30, 50});

                // Expire if clicked
                Intent expireIntent = new Intent(host.m_service, BrirotoService.class);
                // The action embeds tid as a quoted string and nid as a bare number; for id abc
                // and notification 5 it reads {"GLYMPSE_ACTION":"expire","tid":"abc","nid":5}.
                expireIntent.setAction("{\"GLYMPSE_ACTION\":\"expire\",\"tid\":\"" + id + "\",\"nid\":" + notificationId + "}");
                // The expire and clear intents share request code 4 but have different actions, so
                // the system keeps them as distinct pending intents; the id in the action also
                // keeps them apart across tickets.
                builder.setContentIntent(NotificationProvider.createPendingServiceIntent(host.m_service, expireIntent, 4));

                // Clear if deleted
                Intent clearIntent = new Intent(host.m_service, BrirotoService.class);
                clearIntent.setAction("{\"GLYMPSE_ACTION\":\"clear\",\"tid\":\"" + id + "\",\"nid\":" + notificationId + "}");
                builder.setDeleteIntent(NotificationProvider.createPendingServiceIntent(host.m_service, clearIntent, 4));

                // Update notification view
                updateText(notificationText, host.m_service.getString(R.string.click_to_expire));
                host.getNotificationManager().notify(notificationId, builder.build());
            }
        } 
        catch (Exception ex) 
        {
            Debug.ex(ex, false);
        }
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object extra)
    {
        if (BrirotoEvents.LISTENER_TICKET == type)
        {
            // code is a bit mask, so the expired flag is tested with AND and any other flags set
            // on the same event do not matter.
            if ((code & BrirotoEvents.TICKET_EXPIRED) != 0)
            {
                // Errors are swallowed here, including a ClassCastException if extra is not a
                // GTicket, in which case the notification stays.
                try
                {
                    // Stop listening to the ticket and drop the notification
                    GTicket ticket = (GTicket)extra;
                    ticket.removeListener(this);
                    remove();
                }
                catch (Throwable ex)
                {
                    // Ignored
                }
            }
        }
    }

    final NotificationProvider arrivalProvider;
}
