/*
 * Shares one Play Services activity-recognition client among many GActivityListener objects and
 * delivers results through a private broadcast. The first registered listener connects the client
 * and registers an ActivityReceiver on an action name unique to this package and instance.
 * Removing the last listener disconnects the client and unregisters the receiver. Each entry's
 * broadcast PendingIntent is created at once if the client is already connected, otherwise in
 * onConnected; onDisconnected and onNetworkLost drop those intents so the next connection
 * recreates them. When unsupported at construction, every method does nothing.
 */
package com.briroto.android.hal;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.briroto.android.hal.gms.common.ConnectionResult;
import com.briroto.android.hal.gms.common.GooglePlayServicesClient;
import com.briroto.android.hal.gms.common.GooglePlayServicesUtil;
import com.briroto.android.hal.gms.common.Permission;
import com.briroto.android.hal.gms.location.ActivityRecognitionClient;

import java.util.Map;

class ActivityRecognitionProvider implements
    GActivityProvider,
    GooglePlayServicesClient.ConnectionCallbacks,
    GooglePlayServicesClient.OnConnectionFailedListener
{
    private static final String ACTIVITY_CHANGED_ACTION = "com.briroto.android.hal.activity.CHANGED";

    private Context m_context;
    private String m_actionName;
    private Intent m_intent;
    private boolean m_supported;
    private ActivityRecognitionClient m_client;
    private ActivityReceiver m_receiver;
    private boolean m_connected;

    /**
     * Maps each listener to its entry; its size drives connect and disconnect, and
     * ActivityReceiver iterates it directly. It stays null when unsupported, which is why the
     * public methods check m_supported first.
     */
    GHashtable<GActivityListener, ActivityListenerEntry> m_listeners;

    /**
     * Requires Play Services, a version of at least 4000000, activity-recognition availability and
     * the ACTIVITY_RECOGNITION permission; any exception during these checks counts as
     * unsupported.
     */
    public static boolean isSupported(Context ctx)
    {
        boolean isSupported = false;
        try
        {
            // Ensure that activity recognition is available and that we have permissions
            isSupported =   GooglePlayServicesUtil.isSupported(ctx) &&
                            GooglePlayServicesUtil.isVersionSupported(ctx, 4000000) &&
                            GooglePlayServicesUtil.isActivityRecognitionSupported(ctx) &&
                            ContextHolderImpl.hasPermission(ctx, Permission.ACTIVITY_RECOGNITION);
        }
        catch (Throwable ex)
        {
        }
        return isSupported;
    }

    public ActivityRecognitionProvider(Context ctx)
    {
        m_context = ctx;
        // Decided once here: this result fixes, for the object's lifetime, whether the client,
        // map, action name and intent exist at all.
        m_supported = isSupported(ctx);
        if (m_supported)
        {
            m_connected = false;
            m_client = GooglePlayServicesUtil.createActivityRecognitionClient(ctx, this, this);
            m_listeners = new GHashtable<GActivityListener, ActivityListenerEntry>();

            m_actionName = buildActionName();
            m_intent = createIntent();
        }
    }

    // === GActivityProvider ===

    @Override
    public boolean isSupported()
    {
        return m_supported;
    }

    @Override
    public void registerUpdates(GActivityListener listener, long intervalInMilliseconds)
    {
        if (m_supported)
        {
            // Make sure we do not double register
            if (!m_listeners.contains(listener))
            {
                // Add our new listener
                ActivityListenerEntry entry = new ActivityListenerEntry(this);
                entry.intervalMillis = intervalInMilliseconds;
                m_listeners.put(listener, entry);

                // If this is our first client then we need to start up and register our receiver
                if (1 == m_listeners.size())
                {
                    m_client.connect();
                    m_receiver = new ActivityReceiver(this);
                    m_context.registerReceiver(m_receiver, new IntentFilter(m_actionName));
                }

                // Connected already?
                if (m_connected)
                {
                    entry.pendingIntent = createUpdatePendingIntent(intervalInMilliseconds);
                }
            }
        }
    }

    @Override
    public void removeUpdates(GActivityListener listener)
    {
        if (m_supported)
        {
            // If we have a matching entry, then remove and process
            ActivityListenerEntry entry = m_listeners.get(listener);
            if (entry != null)
            {
                // Remove it
                m_listeners.remove(listener);

                // Stop our pending intent?
                if (m_connected && (null != entry.pendingIntent) && (0 == m_listeners.size()))
                {
                    m_client.removeActivityUpdates(entry.pendingIntent);
                }

                // Disconnect if we have no more clients
                if (0 == m_listeners.size())
                {
                    m_client.disconnect();
                    m_connected = false;
                    m_context.unregisterReceiver(m_receiver);
                    m_receiver = null;
                }
            }
        }
    }

    // === GooglePlayServicesClient.ConnectionCallbacks ===

    @Override
    public void onConnected(Bundle connectionHint)
    {
        // Update Google services info
        m_connected = true;

        // Add our listeners
        for (Map.Entry<GActivityListener, ActivityListenerEntry> entry : m_listeners.entrySet())
        {
            ActivityListenerEntry listenerEntry = entry.getValue();
            // Entries that already got a pending intent in registerUpdates are skipped, so updates
            // are not requested twice for them.
            if (null == listenerEntry.pendingIntent)
            {
                listenerEntry.pendingIntent = createUpdatePendingIntent(listenerEntry.intervalMillis);
            }
        }
    }

    @Override
    public void onDisconnected()
    {
        // Google services connection is invalid now
        m_connected = false;

        // Clear all existing pending intents
        for (Map.Entry<GActivityListener, ActivityListenerEntry> entry : m_listeners.entrySet())
        {
            // Nulling every intent lets onConnected request updates again for all remaining
            // listeners after a reconnect.
            entry.getValue().pendingIntent = null;
        }
    }

    // === GooglePlayServicesClient.OnConnectionFailedListener ===

    @Override
    public void onConnectionFailed(ConnectionResult result)
    {
    }

    @Override
    public void onNetworkLost()
    {
        onDisconnected();
    }

    // === Helpers ===

    // Translates a recognized activity type into the provider's activity type
    int mapActivityType(int activityRecognitionType)
    {
        int type = 0;
        switch (activityRecognitionType)
        {
        case 0:
            type = 1;
            break;
        case 1:
            type = 2;
            break;
        case 2:
            type = 3;
            break;
        case 3:
            type = 4;
            break;
        case 5:
            type = 5;
            break;
        default:
            type = 0;
            break;
        }
        return type;
    }

    /**
     * Every entry passes request code 0 and the same m_intent. Under PendingIntent's matching
     * rules they therefore share one token, yet each call still requests updates with its own
     * interval.
     */
    private PendingIntent createUpdatePendingIntent(long intervalMillis)
    {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(m_context, 0, m_intent, 0);
        m_client.requestActivityUpdates(intervalMillis, pendingIntent);
        return pendingIntent;
    }

    /**
     * Appending the package name and this object's hashCode keeps separate apps and provider
     * instances from receiving each other's broadcasts; for example, package p and hash 42 give
     * the base action followed by _p_42.
     */
    private String buildActionName()
    {
        return ACTIVITY_CHANGED_ACTION + "_" + m_context.getPackageName() + "_" + hashCode();
    }

    private Intent createIntent()
    {
        // setPackage limits delivery to receivers in this app.
        Intent intent = new Intent(m_actionName);
        intent.setPackage(m_context.getPackageName());
        return intent;
    }
}
