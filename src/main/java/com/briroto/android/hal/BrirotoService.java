/*
 * Ties notifications to whichever instance is in the static _briroto field. onCreate and
 * initializeNotifications create a NotificationProvider for it, and a later call with a different
 * instance replaces that provider. onStartCommand routes intents by action: SHOW and REPLY open
 * the app's launch activity, and an action starting with a brace is parsed as a JSON notification
 * action. Settings are boolean meta-data on this service's manifest entry, read through the app
 * context on every call. The static _service reference lets initializeNotifications reach the
 * running service, and onDestroy clears it.
 */
package com.briroto.android.hal;

import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;

import com.briroto.android.api.GTicket;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.lib.Debug;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.json.JsonSerializer;
import com.briroto.android.ui.NotificationProvider;

import java.util.Enumeration;

/**
 * The SDK's Android service: keeps the process running while a Briroto instance is started, hosts
 * its notifications and handles the intents those notifications send. It must be declared in the
 * app's manifest. Settings come from its manifest meta-data (see the KEY_ constants).
 */
public class BrirotoService extends Service
{
    /**
     * The started instance, set and cleared by BrirotoServiceWrapper.
     */
    public static GBrirotoPrivate _briroto;

    /**
     * The two action names that onStartCommand recognises; any other action that does not start
     * with a brace is ignored.
     */
    static final String ACTION_SHOW = "com.briroto.android.hal.service.SHOW";
    static final String ACTION_REPLY = "com.briroto.android.hal.service.REPLY";
    /**
     * The same extra name is used on the REPLY service intent and on the launch intent that
     * openApp builds, so the app reads the ticket id under one key.
     */
    static final String EXTRA_TICKET_ID = "com.briroto.android.ticket_id";

    /**
     * Meta-data keys read by getSetting from this service's manifest entry; a missing key yields
     * that setting's default.
     */
    static final String KEY_ONGOING_IN_FOREGROUND = "com.briroto.android.ongoing_in_foreground";
    static final String KEY_XOA_NOTIFICATIONS = "com.briroto.android.xoa_notifications";
    static final String KEY_TIME_SYNCHRONIZATION = "com.briroto.android.time_synchronization";

    /**
     * Service intent for a notification click: brings the app to the front.
     */
    public static Intent getServiceNotificationIntent(Context context)
    {
        Intent intent = new Intent(context, BrirotoService.class);
        intent.setAction(ACTION_SHOW);
        return intent;
    }

    /**
     * Service intent for replying to a received request: opens the app with the ticket id of the
     * request as extra EXTRA_TICKET_ID.
     */
    public static Intent getServiceRequestIntent(Context context, GTicket ticket)
    {
        Intent intent = new Intent(context, BrirotoService.class);
        intent.setAction(ACTION_REPLY);
        // ticket must not be null, because its id is read right here.
        intent.putExtra(EXTRA_TICKET_ID, ticket.getId());
        return intent;
    }

    /**
     * Whether the sharing notification also shows while the app is in the foreground; default off.
     */
    public static boolean areOngoingNotificationsEnabledInForeground()
    {
        return getSetting(KEY_ONGOING_IN_FOREGROUND, false);
    }

    /**
     * Whether arrival (expire on arrival) notifications are shown; default on.
     */
    public static boolean areXoaNotificationsEnabled()
    {
        return getSetting(KEY_XOA_NOTIFICATIONS, true);
    }

    /**
     * Whether a manual clock change makes the SDK resynchronise with the server; default on.
     */
    public static boolean isTimeSynchronizationEnabled()
    {
        return getSetting(KEY_TIME_SYNCHRONIZATION, true);
    }

    /**
     * Attaches the notifications to the current instance when the service is already running;
     * otherwise onCreate does it.
     */
    public static void initializeNotifications()
    {
        if (_service != null)
        {
            _service.startNotifications();
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Publishes this service for initializeNotifications, which does nothing while _service is
        // null.
        _service = this;
        startNotifications();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A sticky restart can deliver a null intent; the action is then null and no branch runs.
        String action = (intent == null) ? null : intent.getAction();
        try
        {
            if (ACTION_SHOW.equals(action))
            {
                openApp(null);
            }
            else if (ACTION_REPLY.equals(action))
            {
                openApp(intent.getStringExtra(EXTRA_TICKET_ID));
            }
            else if ((action != null) && action.startsWith("{"))
            {
                // The JSON travels in the action string itself, and the leading brace is the only
                // test. A parse or lookup error ends in the catch below.
                handleNotificationAction(action);
            }
        }
        catch (Exception e)
        {
            // Errors are logged and swallowed, so a bad intent does not propagate out of
            // onStartCommand.
            Debug.ex(e, false);
        }
        // Restarted after the process is killed, so the app can bring the SDK back.
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Releases the provider before clearing _service, so the notifications stop together with
        // the service.
        stopNotifications();
        _service = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is not supported; a bind request gets a null binder.
        return null;
    }

    private void startNotifications()
    {
        // Reads the static field once, so the check and the attach below use the same instance
        // even if the field changes in between.
        GBrirotoPrivate briroto = _briroto;
        // Only a new, non-null instance causes work. A repeated call for the same instance does
        // nothing, and a null instance leaves the current provider in place. For example, if
        // instance A is attached and B is then started, A's provider is stopped and a fresh one is
        // created for B.
        if ((_notificationBriroto != briroto) && (briroto != null))
        {
            stopNotifications();
            _notifications = new NotificationProvider();
            _notifications.serviceStarted(this, briroto);
            _notificationBriroto = briroto;
        }
    }

    private void stopNotifications()
    {
        if (_notifications != null)
        {
            _notifications.serviceStopped();
            _notifications = null;
            // Cleared together with the provider, so the next startNotifications sees no attached
            // instance and attaches again, even for the same instance.
            _notificationBriroto = null;
        }
    }

    /**
     * A notification's action is a JSON object with the ticket id "tid", the notification id "nid"
     * and the verb "expire" or "clear". Both remove the notification; expire also expires the
     * ticket.
     */
    private void handleNotificationAction(String action)
    {
        GPrimitive obj = JsonSerializer.toPrimitive(action);
        // A null parse result ends the handler before any ticket or notification is touched.
        if (obj == null)
        {
            return;
        }
        boolean expire = false;
        // Scans every value, not one fixed key: any string value equal to "expire" sets the flag,
        // and non-string values such as nid are skipped. For example,
        // {"tid":"t1","nid":7,"a":"expire"} expires ticket t1 and cancels notification 7, while
        // "clear" in place of "expire" only cancels.
        for (Enumeration<String> keys = obj.getKeys(); keys.hasMoreElements(); )
        {
            GPrimitive value = obj.get(keys.nextElement());
            if (value.isString() && "expire".equals(value.getString()))
            {
                expire = true;
            }
        }
        // With no instance or no history manager the ticket is left as it is, but the notification
        // is still cancelled below.
        if (expire && (_briroto != null) && (_briroto.getHistoryManager() != null))
        {
            GTicket ticket = _briroto.getHistoryManager().findTicketByTicketId(obj.getString("tid"));
            if (ticket != null)
            {
                ticket.expire();
            }
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // nid is read as a long and narrowed to int, the type of Android notification ids.
        manager.cancel((int) obj.getLong("nid"));
    }

    private void openApp(String ticketId)
    {
        // getLaunchIntentForPackage returns null when the app has no launcher activity, and then
        // nothing is opened.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null)
        {
            // Needed because the activity is started from a service, which has no task of its own.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (ticketId != null)
            {
                launch.putExtra(EXTRA_TICKET_ID, ticketId);
            }
            startActivity(launch);
        }
    }

    private static boolean getSetting(String key, boolean defaultValue)
    {
        // Until an app context is available, every setting answers with its default.
        Context context = ContextHolderImpl.getAppContext();
        if (context == null)
        {
            return defaultValue;
        }
        try
        {
            // Reads the meta-data of this service's own manifest entry, not that of the
            // application element.
            Bundle metaData = context.getPackageManager().getServiceInfo(
                    new ComponentName(context, BrirotoService.class), PackageManager.GET_META_DATA).metaData;
            return (metaData == null) ? defaultValue : metaData.getBoolean(key, defaultValue);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // The service has no manifest entry; the default is returned instead of an exception.
            return defaultValue;
        }
    }

    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null while a service instance is
     * alive.
     */
    private static BrirotoService _service;

    private NotificationProvider _notifications;
    /**
     * The instance that the current _notifications belongs to, compared by reference in
     * startNotifications.
     */
    private GBrirotoPrivate _notificationBriroto;
}
