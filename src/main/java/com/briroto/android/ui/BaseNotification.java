/*
 * Common base class for these notifications. It takes the provider's current notificationId
 * counter as its own id, then advances the counter, and it owns a builder bound to the provider's
 * service. remove cancels that id, and updateText sets the title and text together.
 */
package com.briroto.android.ui;

import android.support.v4.app.NotificationCompat;

class BaseNotification extends NotificationCompat
{
    public BaseNotification(NotificationProvider host)
    {
        provider = host;
        notificationId = provider.notificationId++;
        builder = new NotificationCompat.Builder(host.m_service);
    }

    public void remove()
    {
        provider.getNotificationManager().cancel(notificationId);
    }

    protected void updateText(String title, String details)
    {
        builder.setContentTitle(title).setContentText(details);
    }

    final NotificationProvider provider;
    protected final int notificationId;
    protected final Builder builder;
}
