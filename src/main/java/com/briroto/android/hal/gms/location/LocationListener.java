/*
 * One callback that receives each new Location from a location client.
 */
package com.briroto.android.hal.gms.location;

import android.location.Location;

/**
 * Version-neutral location listener that the gms proxies forward to.
 */
public interface LocationListener
{
    public void onLocationChanged(Location location);
}
