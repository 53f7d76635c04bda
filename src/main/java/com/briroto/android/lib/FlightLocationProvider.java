package com.briroto.android.lib;

import com.briroto.android.core.GHandler;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GLocationListener;
import com.briroto.android.core.GLocationProfile;
import com.briroto.android.core.GLocationProvider;
import com.briroto.android.hal.Helpers;

/**
 * Location provider that polls the in-flight endpoint at a fixed interval and
 * reports the resulting locations.
 */
class FlightLocationProvider implements GLocationProvider {
    private String endpointUrl;
    /** This value is measured in milliseconds. */
    private static final int UPDATE_INTERVAL = 10000;

    private boolean started;
    private GLocation lastLocation;
    private GLocationListener listener;
    private int state;
    private Runnable timeoutTask;
    private GHandler _handler;
    private GJobQueue _jobQueue;

    public FlightLocationProvider(GHandler handler, GJobQueue jobQueue, String endpointUrl) {
        _handler = handler;
        _jobQueue = jobQueue;
        this.endpointUrl = endpointUrl;
        started = false;
        // State starts at 1. setState notifies only on a real change.
        state = 1;
    }

    /**
     * Starts location retrieval from this provider.
     */
    @Override
    public void start() {
        if (!started) {
            started = true;
            // The same task object is posted for every retry, so stop() can cancel it by
            // reference.
            timeoutTask = new ProviderRetryTask(Helpers.wrapThis(this));
            requestLocation();
        }
    }

    /**
     * Stops location retrieval from this provider.
     */
    @Override
    public void stop() {
        if (started) {
            started = false;
            if (null != timeoutTask) {
                _handler.cancel(timeoutTask);
                timeoutTask = null;
            }
        }
    }

    /**
     * @return true if the provider is currently retrieving location, false otherwise.
     */
    @Override
    public boolean isStarted() {
        return started;
    }

    /**
     * @return the most recently retrieved location, or null if none has been
     * retrieved yet.
     */
    @Override
    public GLocation getLastKnownLocation() {
        return lastLocation;
    }

    /**
     * Sets location listener.
     *
     * @param listener the location listener to receive updates
     */
    @Override
    public void setLocationListener(GLocationListener listener) {
        this.listener = listener;
    }

    @Override
    public void applyProfile(GLocationProfile profile) {
        // Don't care here.
    }

    private void setState(int state) {
        if (state != this.state) {
            this.state = state;
            if (null != listener) {
                listener.stateChanged(this.state);
            }
        }
    }

    protected void requestLocation() {
        // Kick off a request for location;
        _jobQueue.addJob(new FlightStatusJob(new ProviderListenerAdapter(Helpers.wrapThis(this)), endpointUrl));
    }

    protected void locationChanged(GLocation location) {
        // A reply that arrives after stop() is dropped and nothing is rescheduled. A job already
        // in flight is not aborted by stop().
        if (!started) {
            timeoutTask = null;
        } else {
            // Without a listener the location is not stored, so getLastKnownLocation stays
            // unchanged.
            if (null != listener) {
                // There's a listener, be sure to deliver the location data after
                // fixing up the bearing.
                if (null != lastLocation) {
                    setState(3);
                    float bearing = (float) Location.bearing(
                            lastLocation.getLatitude(),
                            lastLocation.getLongitude(),
                            location.getLatitude(),
                            location.getLongitude());
                    ((GLocationPrivate) location).setBearing(bearing);
                }
                lastLocation = location;
                listener.locationChanged(lastLocation);
            }
            // The next request is scheduled whether or not the location was delivered.
            scheduleRetry();
        }
    }

    protected void onRequestFailed() {
        if (!started) {
            timeoutTask = null;
        } else {
            setState(4);
            scheduleRetry();
        }
    }

    protected void scheduleRetry() {
        _handler.postDelayed(timeoutTask, UPDATE_INTERVAL);
    }
}
