/*
 * Holds the per-listener state for ActivityRecognitionProvider: the requested update interval and
 * a pending intent that stays null until the client connects.
 */
package com.briroto.android.hal;

import android.app.PendingIntent;

class ActivityListenerEntry
{
    final ActivityRecognitionProvider owner;
    public long intervalMillis;
    public PendingIntent pendingIntent;

    ActivityListenerEntry(ActivityRecognitionProvider owner)
    {
        this.owner = owner;
        intervalMillis = 0;
        pendingIntent = null;
    }
}
