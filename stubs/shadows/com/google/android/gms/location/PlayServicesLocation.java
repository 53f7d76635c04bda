// Stands in for the location services of the Google Play services app of a device (fused location,
// activity recognition, geofencing), which Robolectric does not have.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.util.ReflectionHelpers;

/**
 * What the Play services app does for the apps' location requests. Fused locations are the
 * device's GPS fixes (its LocationManager), handed to each listener on its looper. Activity
 * recognition: the activity the device detects (a test tells it, {@link #detectActivity}) goes
 * to every PendingIntent registered for updates, as an ActivityRecognitionResult in the intent's
 * extras. Geofencing: each GPS fix is checked against the circles registered; entering or leaving
 * one (and, as asked, being inside or outside at the first fix) sends its PendingIntent a
 * GeofencingEvent in the intent's extras. The app's PendingIntents start its services, which
 * Android then runs. A client must be connected to be served.
 */
public final class PlayServicesLocation {

    /** A circle registered, with its state at the last fix (null before the first). */
    private static final class Fence {
        final Geofence geofence;
        final int initialTrigger;
        final PendingIntent operation;
        Boolean inside;

        Fence(Geofence geofence, int initialTrigger, PendingIntent operation) {
            this.geofence = geofence;
            this.initialTrigger = initialTrigger;
            this.operation = operation;
        }

        // the library's geofence (16.0.0) keeps its circle in these fields
        double latitude() {
            return ReflectionHelpers.<Double> getField(geofence, "zzah");
        }

        double longitude() {
            return ReflectionHelpers.<Double> getField(geofence, "zzai");
        }

        float radius() {
            return ReflectionHelpers.<Float> getField(geofence, "zzaj");
        }

        int transitions() {
            return ReflectionHelpers.<Integer> getField(geofence, "zzae");
        }
    }

    private static Context context;
    private static final List<PendingIntent> activityUpdates = new ArrayList<PendingIntent>();
    private static final Map<String, Fence> fences = new LinkedHashMap<String, Fence>();
    private static final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<LocationListener, android.location.LocationListener>();
    private static android.location.LocationListener fenceWatch;

    private PlayServicesLocation() {
    }

    /** The device detects the activity (a DetectedActivity type) with the confidence (0-100). */
    public static void detectActivity(int type, int confidence) {
        ActivityRecognitionResult result = new ActivityRecognitionResult(new DetectedActivity(type, confidence),
                System.currentTimeMillis(), SystemClock.elapsedRealtime());
        Intent extras = new Intent().putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                SafeParcelableSerializer.serializeToBytes(result));
        for (PendingIntent operation : pendingIntents(activityUpdates))
            send(operation, extras);
    }

    /** The ids of the geofences registered now. */
    public static synchronized List<String> geofenceIds() {
        return new ArrayList<String>(fences.keySet());
    }

    /** Forgets every request (a new device). */
    public static synchronized void reset() {
        activityUpdates.clear();
        fences.clear();
        listeners.clear();
        fenceWatch = null;
        context = null;
    }

    static synchronized void requestActivityUpdates(GoogleApiClient client, PendingIntent operation) {
        serve(client);
        activityUpdates.remove(operation);
        activityUpdates.add(operation);
    }

    static synchronized void removeActivityUpdates(GoogleApiClient client, PendingIntent operation) {
        serve(client);
        activityUpdates.remove(operation);
    }

    static synchronized void requestLocationUpdates(GoogleApiClient client, final LocationListener listener) {
        serve(client);
        removeLocationUpdates(client, listener);
        android.location.LocationListener fixes = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        listeners.put(listener, fixes);
        locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, fixes,
                Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    }

    static synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        serve(client);
        android.location.LocationListener fixes = listeners.remove(listener);
        if (fixes != null)
            locationManager().removeUpdates(fixes);
    }

    static synchronized void addGeofences(GoogleApiClient client, List<Geofence> geofences, int initialTrigger, PendingIntent operation) {
        serve(client);
        for (Geofence geofence : geofences)
            fences.put(geofence.getRequestId(), new Fence(geofence, initialTrigger, operation));
        if (fenceWatch == null) {
            fenceWatch = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    checkFences(location);
                }
            };
            locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, fenceWatch, Looper.getMainLooper());
        }
    }

    static synchronized void removeGeofences(GoogleApiClient client, PendingIntent operation) {
        serve(client);
        for (Fence fence : new ArrayList<Fence>(fences.values()))
            if (fence.operation.equals(operation))
                fences.remove(fence.geofence.getRequestId());
    }

    static synchronized void removeGeofences(GoogleApiClient client, List<String> ids) {
        serve(client);
        fences.keySet().removeAll(ids);
    }

    private static void serve(GoogleApiClient client) {
        if (!client.isConnected())
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        context = client.getContext().getApplicationContext();
    }

    /**
     * Sends only entering and leaving: unlike the library, never a dwell transition, and a fence
     * never expires by its duration.
     */
    private static void checkFences(Location location) {
        List<Object[]> transitions = new ArrayList<Object[]>();
        synchronized (PlayServicesLocation.class) {
            for (Fence fence : fences.values()) {
                float[] distance = new float[1];
                Location.distanceBetween(fence.latitude(), fence.longitude(), location.getLatitude(), location.getLongitude(), distance);
                boolean inside = distance[0] <= fence.radius();
                int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
                boolean fire = fence.inside == null ? (fence.initialTrigger & transition) != 0 : fence.inside != inside;
                fence.inside = inside;
                if (fire && (fence.transitions() & transition) != 0)
                    transitions.add(new Object[] { fence, transition });
            }
        }
        for (Object[] change : transitions) {
            Fence fence = (Fence) change[0];
            ArrayList<byte[]> triggering = new ArrayList<byte[]>();
            triggering.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) fence.geofence));
            send(fence.operation, new Intent().putExtra("com.google.android.location.intent.extra.transition", (Integer) change[1])
                    .putExtra("com.google.android.location.intent.extra.geofence_list", triggering)
                    .putExtra("com.google.android.location.intent.extra.triggering_location", location));
        }
    }

    private static synchronized List<PendingIntent> pendingIntents(List<PendingIntent> registered) {
        return new ArrayList<PendingIntent>(registered);
    }

    private static void send(PendingIntent operation, Intent extras) {
        try {
            operation.send(context, 0, extras);
        } catch (PendingIntent.CanceledException e) {
            synchronized (PlayServicesLocation.class) {
                activityUpdates.remove(operation);
            }
        }
    }

    private static LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
