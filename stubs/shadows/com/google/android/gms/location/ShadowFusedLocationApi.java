// Stands in for the fused location provider of the Google Play services app of a device, which
// Robolectric does not have.
package com.google.android.gms.location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Robolectric shadow of the library's LocationServices.FusedLocationApi (the class behind it in
 * 16.0.0): a listener gets the device's GPS fixes ({@link PlayServicesLocation}). Needs
 * {@code instrumentedPackages = "com.google.android.gms.internal.location"}.
 */
@Implements(className = "com.google.android.gms.internal.location.zzq", isInAndroidSdk = false)
public class ShadowFusedLocationApi {

    /**
     * The request is ignored: every GPS fix reaches the listener as it comes, whereas the library
     * follows its interval, priority and other settings.
     */
    @Implementation
    protected PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        PlayServicesLocation.requestLocationUpdates(client, listener);
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }

    @Implementation
    protected PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        PlayServicesLocation.removeLocationUpdates(client, listener);
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }

    @Resetter
    public static void reset() {
        PlayServicesLocation.reset();
    }
}
