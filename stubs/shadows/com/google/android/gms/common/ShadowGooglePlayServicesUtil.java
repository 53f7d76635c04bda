// Stands in for the Google Play services app of a device, which Robolectric does not have:
// reports the availability that a test sets (missing until then).
package com.google.android.gms.common;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Robolectric shadow of {@link GooglePlayServicesUtil}: Play services are available as set by
 * {@link #setAvailability(int)}. Needs {@code instrumentedPackages = "com.google.android.gms.common"}.
 */
@Implements(value = GooglePlayServicesUtil.class, isInAndroidSdk = false)
public class ShadowGooglePlayServicesUtil {

    private static int availability = ConnectionResult.SERVICE_MISSING;

    /**
     * @param result a {@link ConnectionResult} code, e.g. {@link ConnectionResult#SUCCESS}
     */
    public static void setAvailability(int result) {
        availability = result;
    }

    /**
     * Ignores the context and answers the set value; the library inspects the Play services
     * package on the device.
     */
    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context) {
        return availability;
    }

    @Resetter
    public static void reset() {
        availability = ConnectionResult.SERVICE_MISSING;
    }
}
