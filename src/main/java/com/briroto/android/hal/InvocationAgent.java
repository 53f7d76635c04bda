/*
 * Carries out GInvocationAgent by casting each GIntent to IntentBuilder, so only intents made by
 * HalFactory.createIntent can be passed in. The checks go through the PackageManager. install and
 * startActivity both go through start, which logs a failure and returns false instead of throwing.
 */
package com.briroto.android.hal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.briroto.android.lib.Debug;

/**
 * GInvocationAgent on the Android package manager and Context.
 */
class InvocationAgent implements GInvocationAgent
{
    public InvocationAgent(Context context)
    {
        _context = context;
    }

    /**
     * By package when one is given, otherwise by whether an app handles the data URI.
     */
    @Override
    public boolean isInstalled(GIntent intent)
    {
        IntentBuilder builder = (IntentBuilder) intent;
        PackageManager pm = _context.getPackageManager();
        if (!Helpers.isEmpty(builder.getPackage()))
        {
            try
            {
                // Flag 0 asks for no extra details; only whether the call throws matters.
                pm.getPackageInfo(builder.getPackage(), 0);
                return true;
            }
            catch (PackageManager.NameNotFoundException e)
            {
                return false;
            }
        }
        if (!Helpers.isEmpty(builder.getData()))
        {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(builder.getData()));
            // Any activity that can view the URI counts, so a generic browser can make an http URI
            // look installed.
            return !pm.queryIntentActivities(view, 0).isEmpty();
        }
        return false;
    }

    /**
     * Opens the install URI, or the store page of the package when there is no URI.
     */
    @Override
    public boolean install(GIntent intent)
    {
        IntentBuilder builder = (IntentBuilder) intent;
        String uri = builder.getData();
        if (Helpers.isEmpty(uri))
        {
            if (Helpers.isEmpty(builder.getPackage()))
            {
                return false;
            }
            uri = "market://details?id=" + builder.getPackage();
        }
        return start(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    @Override
    public boolean startActivity(GIntent intent)
    {
        return start(((IntentBuilder) intent).build());
    }

    @Override
    public boolean sendBroadcast(GIntent intent)
    {
        try
        {
            _context.sendBroadcast(((IntentBuilder) intent).build());
            // true means the broadcast was handed to the system, not that any receiver got it.
            return true;
        }
        catch (Exception e)
        {
            Debug.ex(e, false);
            return false;
        }
    }

    private boolean start(Intent intent)
    {
        try
        {
            // NEW_TASK lets the start work from a Context that is not an activity, such as an
            // application or a service.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            _context.startActivity(intent);
            return true;
        }
        catch (Exception e)
        {
            // Failures such as having no matching activity are logged as non-fatal and turned into
            // false.
            Debug.ex(e, false);
            return false;
        }
    }

    private final Context _context;
}
