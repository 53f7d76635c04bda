// Stands in for the Google Play services app of a device, which Robolectric does not have, where
// the client library builds a GoogleApiClient to connect to it.
package com.google.android.gms.common.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Robolectric shadow of {@link GoogleApiClient.Builder}: keeps the context and the listeners and
 * builds a {@link PlayServicesApiClient}, which connects to the stand-in of the Play services app.
 * Needs {@code instrumentedPackages = "com.google.android.gms.common"}.
 */
@Implements(value = GoogleApiClient.Builder.class, isInAndroidSdk = false)
public class ShadowGoogleApiClientBuilder {

    @RealObject
    private GoogleApiClient.Builder builder;
    private Context context;
    private final List<GoogleApiClient.ConnectionCallbacks> callbacks = new ArrayList<GoogleApiClient.ConnectionCallbacks>();
    private final List<GoogleApiClient.OnConnectionFailedListener> failedListeners = new ArrayList<GoogleApiClient.OnConnectionFailedListener>();

    @Implementation
    protected void __constructor__(Context context) {
        this.context = context;
    }

    /**
     * Ignores the API, which the library records for the client.
     */
    @Implementation
    protected GoogleApiClient.Builder addApi(Api<? extends Api.ApiOptions.NotRequiredOptions> api) {
        return builder;
    }

    @Implementation
    protected GoogleApiClient.Builder addConnectionCallbacks(GoogleApiClient.ConnectionCallbacks listener) {
        callbacks.add(listener);
        return builder;
    }

    @Implementation
    protected GoogleApiClient.Builder addOnConnectionFailedListener(GoogleApiClient.OnConnectionFailedListener listener) {
        failedListeners.add(listener);
        return builder;
    }

    /**
     * Builds even when no API was added, which the library refuses with an exception.
     */
    @Implementation
    protected GoogleApiClient build() {
        return new PlayServicesApiClient(context, callbacks, failedListeners);
    }
}
