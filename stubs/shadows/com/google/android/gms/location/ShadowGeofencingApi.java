// Stands in for the geofencing of the Google Play services app of a device, which Robolectric does
// not have.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric shadow of the library's LocationServices.GeofencingApi (the class behind it in
 * 16.0.0): the geofences are registered with {@link PlayServicesLocation}, which sends their
 * transitions. Needs {@code instrumentedPackages = "com.google.android.gms.internal.location"}.
 */
@Implements(className = "com.google.android.gms.internal.location.zzaf", isInAndroidSdk = false)
public class ShadowGeofencingApi {

    @Implementation
    protected PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent operation) {
        PlayServicesLocation.addGeofences(client, request.getGeofences(), request.getInitialTrigger(), operation);
        // Like the three methods below, this returns a result that is already complete and always
        // successful, whereas Play services answers asynchronously and can fail, for example with
        // GEOFENCE_NOT_AVAILABLE.
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }

    /** The older form: the first fix inside a geofence counts as entering it. */
    @Implementation
    protected PendingResult<Status> addGeofences(GoogleApiClient client, List<Geofence> geofences, PendingIntent operation) {
        PlayServicesLocation.addGeofences(client, geofences, GeofencingRequest.INITIAL_TRIGGER_ENTER, operation);
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }

    @Implementation
    protected PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent operation) {
        PlayServicesLocation.removeGeofences(client, operation);
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }

    @Implementation
    protected PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> ids) {
        PlayServicesLocation.removeGeofences(client, ids);
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }
}
