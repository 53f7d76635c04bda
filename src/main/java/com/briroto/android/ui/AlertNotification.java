/*
 * Builds and immediately posts a one-shot alert with the given caption and description. It uses
 * the drawable under resource key 12, a short vibration pattern and a tap intent that opens the
 * service notification intent under the caller's request code. Any exception during setup or
 * posting goes to Debug.ex and is swallowed, so the object can exist with nothing shown.
 */
package com.briroto.android.ui;

import android.app.Notification;

import com.briroto.android.hal.BrirotoService;
import com.briroto.android.lib.Debug;

class AlertNotification extends BaseNotification
{
    AlertNotification(NotificationProvider host,
                      String caption,
                      String description,
                      int requestCode)
    {
        super(host);

        alertProvider = host;

        try {
            // Basic setup
            builder.setTicker(caption)
                   .setSmallIcon(host.m_resourceGateway.getDrawable(12))  // Use resource on key 12 as base icon
                   .setWhen(System.currentTimeMillis())
                   .setAutoCancel(true)
                   .setOnlyAlertOnce(true)
                   .setDefaults(Notification.DEFAULT_LIGHTS)
                   .setVibrate(new long[]{0, 50, 30, 50, 70, 50, 30, 50})
                   .setContentIntent(NotificationProvider.createPendingServiceIntent(host.m_service, BrirotoService.getServiceNotificationIntent(host.m_service), requestCode));

            // Title and text must be set before build(), because notify receives only the
            // notification built at that moment.
            updateText(caption, description);
            // Update notification view
            host.getNotificationManager().notify(notificationId, builder.build());
        } 
        catch(Exception ex) 
        {
            Debug.ex(ex, false);
        }
    }

    final NotificationProvider alertProvider;
}
