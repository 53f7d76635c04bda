// Stands in for the Google Play services app of a device, which Robolectric does not have, where
// the client library asks through GoogleApiAvailability (e.g. when a GoogleApiClient connects).
package com.google.android.gms.common;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric shadow of {@link GoogleApiAvailability}: the same availability as
 * {@link ShadowGooglePlayServicesUtil} reports. Needs
 * {@code instrumentedPackages = "com.google.android.gms.common"}.
 */
@Implements(value = GoogleApiAvailability.class, isInAndroidSdk = false)
public class ShadowGoogleApiAvailability {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
    }

    /**
     * Ignores minApkVersion, unlike the library, which also checks the installed Play services
     * version against it.
     */
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
    }
}
