/*
 * Receives the activity-recognition broadcasts for ActivityRecognitionProvider and passes the most
 * probable activity to every listener registered with it. The type is translated through the
 * owner's mapActivityType and sent with its raw confidence. Intents without a result, a null
 * activity, and any thrown error are silently dropped.
 */
package com.briroto.android.hal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.briroto.android.hal.gms.location.ActivityRecognitionResult;
import com.briroto.android.hal.gms.location.DetectedActivity;

import java.util.Map;

class ActivityReceiver extends BroadcastReceiver
{
    final ActivityRecognitionProvider owner;

    ActivityReceiver(ActivityRecognitionProvider owner)
    {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            if (ActivityRecognitionResult.hasResult(intent))
            {
                ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
                DetectedActivity activity = result.getMostProbableActivity();
                if (null != activity)
                {
                    int type = owner.mapActivityType(activity.getType());
                    int confidence = activity.getConfidence();
                    // Each result goes to every listener, whatever interval it asked for, because
                    // the stored entries are not consulted here.
                    for (Map.Entry<GActivityListener, ActivityListenerEntry> entry : owner.m_listeners.entrySet())
                    {
                        GActivityListener listener = entry.getKey();
                        listener.activityRecognized(type, confidence);
                    }
                }
            }
        }
        catch (Throwable ex)
        {
        }
    }
}
