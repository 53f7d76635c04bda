/*
 * Static entry points for the SDK's screens: both wizards return false without calling their
 * listener, showAbout has an empty body, and only the rate-limit toast shows anything.
 */
package com.briroto.android.hal;

import android.content.Context;
import android.widget.Toast;

import com.briroto.android.api.GTicket;
import com.briroto.android.api.R;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lite.GBrirotoLite;

/**
 * Entry points into the SDK's ready-made screens. Stand-in: the send, modify and about screens
 * belong to a UI module that is not part of this build, so the wizards report that they were not
 * shown and showAbout does nothing.
 */
public final class ControlsFactory
{
    public static void showAbout(GBrirotoLite brirotoLite, GBrirotoPrivate briroto)
    {
    }

    public static boolean showModifyWizard(GBrirotoPrivate briroto, GTicket ticket, int modifyMask, GUiControlListener listener)
    {
        return false;
    }

    public static boolean showSendWizard(GBrirotoPrivate briroto, GTicket ticket, boolean introEnabled, int type, GUiControlListener listener)
    {
        return false;
    }

    /**
     * Tells the user that the server refused a request because too many were made.
     */
    public static void showToastRateLimited()
    {
        // Uses the application context held by ContextHolderImpl; until one is set, the toast is
        // skipped.
        Context context = ContextHolderImpl.getAppContext();
        if (context != null)
        {
            Toast.makeText(context, R.string.rate_limited, Toast.LENGTH_LONG).show();
        }
    }

    private ControlsFactory()
    {
    }
}
