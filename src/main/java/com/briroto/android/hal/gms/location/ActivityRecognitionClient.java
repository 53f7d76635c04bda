/*
 * Abstract client whose subclasses connect, then request or remove activity updates sent to a
 * PendingIntent at a detection interval in milliseconds.
 */
package com.briroto.android.hal.gms.location;

import android.app.PendingIntent;

/**
 * Version-neutral activity recognition client; the gms6 and gms7 wrappers implement it by
 * reflection.
 */
public abstract class ActivityRecognitionClient
{
    public abstract void connect();

    public abstract void disconnect();

    public abstract void requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent);

    public abstract void removeActivityUpdates(PendingIntent callbackIntent);
}
