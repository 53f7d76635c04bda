/*
 * Posts, during construction, a notification titled with the sending user's nickname that opens
 * the service notification intent under request code 1. It is marked local-only and auto-cancels
 * when tapped.
 */
package com.briroto.android.ui;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

import com.briroto.android.api.GUserTicket;
import com.briroto.android.api.R;
import com.briroto.android.hal.BrirotoService;

class ReceivedNotification extends BaseNotification
{
    ReceivedNotification(NotificationProvider host, GUserTicket ut)
    {
        super(host);

        receivedProvider = host;

        // Setup intent to launch view user
        Intent intent = BrirotoService.getServiceNotificationIntent(host.m_service);
        PendingIntent pendingIntent = NotificationProvider.createPendingServiceIntent(host.m_service, intent, 1);

        // Setup notification header section
        builder.setContentTitle(ut.getUser().getNickname())
               .setContentText(host.m_service.getString(R.string.briroto_was_received))
               .setLocalOnly(true)
               .setAutoCancel(true)
               .setContentIntent(pendingIntent)
               .setSmallIcon(R.drawable.notification_received);

        // This posts through NotificationManagerCompat rather than the provider's manager. With no
        // try/catch here, an exception from ut.getUser() or a resource lookup reaches the caller.
        NotificationManagerCompat.from(host.m_service).notify(notificationId, builder.build());
    }

    final NotificationProvider receivedProvider;
}
