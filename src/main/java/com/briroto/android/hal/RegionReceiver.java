/*
 * Receives the proximity-alert broadcast for one region and reports it to the owning
 * LocationProximityProvider's listener. An alert is reported as entered or left according to the
 * intent's proximity flag. The stored PendingIntent lets stopMonitoring() remove the alert.
 */
package com.briroto.android.hal;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.briroto.android.core.GRegion;

class RegionReceiver extends BroadcastReceiver
{
    public RegionReceiver(LocationProximityProvider owner, PendingIntent pending, GRegion region)
    {
        this.owner = owner;
        _pending = pending;
        _region = region;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // This is the same prefix as PROXIMITY_ALERT_ACTION; the actual per-region action carries
        // a "_" plus hash-code suffix after it.
        String expected = "com.briroto.android.hal.proximity.REGION";
        if (action.startsWith(expected))
        {
            if (owner._proximityListener != null)
            {
                // If the extra is missing it defaults to true, so the broadcast is reported as an
                // entry.
                boolean entering = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, true);
                if (entering)
                {
                    owner._proximityListener.regionEntered(_region);
                }
                else
                {
                    owner._proximityListener.regionLeft(_region);
                }
            }
        }
    }

    /**
     * Returned to stopMonitoring(), which passes it to removeProximityAlert.
     */
    public PendingIntent getPendingIntent()
    {
        return _pending;
    }


    private PendingIntent _pending;
    private GRegion _region;

    final LocationProximityProvider owner;
}
