// Stands in for the activity recognition of the Google Play services app of a device, which
// Robolectric does not have.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric shadow of the library's ActivityRecognition.ActivityRecognitionApi (the class behind
 * it in 16.0.0): the PendingIntent gets the activities the device detects
 * ({@link PlayServicesLocation#detectActivity}). Needs
 * {@code instrumentedPackages = "com.google.android.gms.internal.location"}.
 */
@Implements(className = "com.google.android.gms.internal.location.zze", isInAndroidSdk = false)
public class ShadowActivityRecognitionApi {

    /**
     * Ignores intervalMillis: each activity the test makes the device detect is sent at once,
     * whereas the library delivers about at that interval.
     */
    @Implementation
    protected PendingResult<Status> requestActivityUpdates(GoogleApiClient client, long intervalMillis, PendingIntent operation) {
        PlayServicesLocation.requestActivityUpdates(client, operation);
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }

    @Implementation
    protected PendingResult<Status> removeActivityUpdates(GoogleApiClient client, PendingIntent operation) {
        PlayServicesLocation.removeActivityUpdates(client, operation);
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }
}
