/*
 * Posts, during construction, a notification for a received request, titled with the user's
 * nickname and opening the service notification intent under request code 3. A wearable extension
 * adds a reply action that starts the service with a request intent for the ticket, plus a
 * background bitmap decoded from resources. The extension is applied to the builder before build,
 * so both reach the posted notification.
 */
package com.briroto.android.ui;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.briroto.android.api.GUserTicket;
import com.briroto.android.api.R;
import com.briroto.android.hal.BrirotoService;
import com.briroto.android.lib.GTicketPrivate;

class RequestReceivedNotification extends BaseNotification
{
    RequestReceivedNotification(NotificationProvider host, GUserTicket ut)
    {
        super(host);

        requestProvider = host;

        // The cast requires the ticket to be a GTicketPrivate; nothing here catches a
        // ClassCastException, so it reaches the caller.
        GTicketPrivate ticket = (GTicketPrivate)ut.getTicket();

        // Setup intent to launch view user
        Intent intent = BrirotoService.getServiceNotificationIntent(host.m_service);
        PendingIntent pendingIntent = NotificationProvider.createPendingServiceIntent(host.m_service, intent, 3);

        // Setup notification header section
        builder.setContentTitle(ut.getUser().getNickname())
               .setContentText(host.m_service.getString(R.string.request_was_received))
               .setContentIntent(pendingIntent)
               .setSmallIcon(R.drawable.notification_received);

        // Extend for wearable devices
        NotificationCompat.WearableExtender wearableBuilder = new NotificationCompat.WearableExtender();

        // Add action to wearable builder
        Intent replyWithBrirotoIntent = BrirotoService.getServiceRequestIntent(host.m_service, ticket);
        // The request code is the provider's counter, which the base constructor has already
        // advanced to one past this notification's id. FLAG_CANCEL_CURRENT replaces any earlier
        // matching pending intent.
        PendingIntent replyWithBrirotoPendingIntent = PendingIntent.getService(host.m_service,
                host.notificationId,
                replyWithBrirotoIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        Action replyWithBrirotoAction = new NotificationCompat.Action.Builder(R.drawable.glogo_v2,
                                                                              host.m_service.getString(R.string.reply_with_a_briroto),
                                                                              replyWithBrirotoPendingIntent)
                                                                              .build();

        wearableBuilder.addAction(replyWithBrirotoAction);

        // set background
        Bitmap background = BitmapFactory.decodeResource(host.m_service.getResources(),
                R.drawable.bg_wru);

        wearableBuilder.setBackground(background);

        // extend must run after the action and background are added and before build(), or the
        // posted notification lacks the wearable parts.
        wearableBuilder.extend(builder);

        NotificationManagerCompat.from(host.m_service).notify(notificationId,  builder.build());
    }
    final NotificationProvider requestProvider;
}
