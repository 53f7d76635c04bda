/*
 * Keeps the current Android Context and resource gateway, plus a process-wide static app context,
 * and checks the app's manifest through PackageManager. The verify methods call private require
 * helpers, which throw BrirotoException when a permission, receiver or service lookup fails. The
 * public static helpers do the actual lookups, each restricted to the app's own package.
 */
package com.briroto.android.hal;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.briroto.android.api.GBriroto;
import com.briroto.android.hal.gms.common.GooglePlayServicesUtil;
import com.briroto.android.lib.GBrirotoPrivate;

import java.util.Iterator;
import java.util.List;

class ContextHolderImpl implements GContextHolder
{
    /**
     * Unlike setAppContext, this always overwrites the static app context, so the most recently
     * constructed holder's context wins.
     */
    public ContextHolderImpl(Context context)
    {
        // Hang on to context
        _context = context;

        // Install default resource gateway
        _gateway = new NotificationResources();

        // Install app context reference
        _appContext = context;

        // Initialize Google Play Services
        GooglePlayServicesUtil.init();
    }

    @Override
    public Context getContext()
    {
        return _context;
    }

    @Override
    public void setContext(Context ctx)
    {
        // A null is ignored and the previous context stays.
        if (ctx != null)
        {
            _context = ctx;
        }
    }

    @Override
    public GResourceGateway getResourceGateway()
    {
        return _gateway;
    }

    @Override
    public void setResourceGateway(GResourceGateway gateway)
    {
        // A null is ignored and the previous gateway stays.
        if (gateway != null)
        {
            _gateway = gateway;
        }
    }

    /**
     * Throws BrirotoException when a required permission or receiver is missing.
     */
    @Override
    public void verifyFullConfiguration(GBriroto server)
    {
        // Require Internet permissions
        requirePermission(Manifest.permission.INTERNET);

        // If account sharing is enabled, require the auth request receiver
        if (((GBrirotoPrivate)server).isAccountSharingEnabled())
        {
            // The server must be a GBrirotoPrivate, or the cast throws ClassCastException. The
            // check passes only when the first receiver resolved for this action in the app's
            // package carries AuthReceiver's class name.
            requireReceiver("com.briroto.android.hal.auth.REQUEST", AuthReceiver.class.getName());
        }
    }

    @Override
    public void verifyLiteConfiguration(GBriroto server)
    {
        // Check for correct service
        requireService(BrirotoService.class);
    }

    public static Context getAppContext()
    {
        return _appContext;
    }

    /**
     * The first non-null context stored wins; later ones are returned but not stored. A null
     * argument returns the stored context instead, so setAppContext(a) followed by
     * setAppContext(null) yields a.
     */
    public static Context setAppContext(Context context)
    {
        if (context != null)
        {
            if (_appContext == null)
            {
                _appContext = context;
            }
        }
        else
        {
            context = _appContext;
        }
        return context;
    }

    @SuppressWarnings("rawtypes")
    private void requireService(Class service)
    {
        if (!hasService(_context, service))
        {
            throw new BrirotoException("Missing required manifest service: " + service.getName());
        }
    }

    private void requirePermission(String perm)
    {
        if (!hasPermission(_context, perm))
        {
            throw new BrirotoException("Missing required manifest permission: " + perm);
        }
    }

    private void requireReceiver(String intent, String name)
    {
        if (!hasReceiverNamed(_context, intent, name))
        {
            throw new BrirotoException("Missing required manifest receiver: " + name + " for intent " + intent);
        }
    }

    public static boolean hasPermission(Context context, String perm)
    {
        PackageManager manager = context.getPackageManager();
        // The permission is checked for this app's own package, and the result is true only for
        // PERMISSION_GRANTED.
        return (manager.checkPermission(perm, context.getPackageName()) == PackageManager.PERMISSION_GRANTED);
    }

    public static List<ResolveInfo> queryReceivers(Context context, String action)
    {
        Intent intent = new Intent(action, null);
        // setPackage limits the match to receivers declared by this app.
        intent.setPackage(context.getPackageName());
        PackageManager manager = context.getPackageManager();
        return manager.queryBroadcastReceivers(intent, 0);
    }

    public static boolean hasReceivers(Context context, String action)
    {
        List<ResolveInfo> list = queryReceivers(context, action);

        // Both a null and an empty result count as no receivers.
        return ((list != null) && (list.size() != 0));
    }

    public static boolean hasReceiverNamed(Context context, String action, String name)
    {
        List<ResolveInfo> list = queryReceivers(context, action);
        if (list != null)
        {
            // Only the first matching receiver is checked
            Iterator<ResolveInfo> iterator = list.iterator();
            if (iterator.hasNext())
            {
                ResolveInfo info = iterator.next();
                // For broadcast receivers, ResolveInfo carries the component in activityInfo, so
                // the class name is compared there.
                if ((info.activityInfo != null)
                    && (info.activityInfo.name != null)
                    && (info.activityInfo.name.equals(name)))
                {
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean hasService(Context context, @SuppressWarnings("rawtypes") Class service)
    {
        // The explicit intent names the service class, and MATCH_DEFAULT_ONLY is applied to the
        // query below.
        Intent intent = new Intent(context, service);
        intent.setPackage(context.getPackageName());
        PackageManager manager = context.getPackageManager();
        List<ResolveInfo> list = manager.queryIntentServices(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return (list.size() > 0);
    }

    private Context _context;
    private GResourceGateway _gateway;
    /**
     * Static, so it is shared by every holder in the process.
     */
    private static Context _appContext;
}
