/*
 * Runs an in-flight session for one handoff provider within Briroto. attach creates a job queue,
 * starts a ServerWatcher polling the in-flight endpoint and enables Wi-Fi pulling; when the
 * watcher reports a successful response, activateWithProfile stops polling, swaps in a
 * FlightLocationProvider sharing the same queue, switches the SMS mode and registers as handoff
 * provider. A TicketDetector starts only once the service is attached, has a profile with handoff
 * available, and handoff has been allowed, in whichever order those arrive. deactivate tears
 * everything down and restores the saved location provider, filtering and SMS settings.
 */
package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.api.GLocationManager;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GLocationProvider;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class GogoService implements ProfileHandoffProvider, WifiCallback {
    private GPrimitive  config;
    private GPrimitive  profile;
    /**
     * Set by activateWithProfile; ServerWatcher passes the raw response text here, and
     * getActionUri sends it as the gogo parameter.
     */
    private String      flightNumber;

    /**
     * Non-null only between attach and deactivate; isEnabled reports exactly this.
     */
    private GBrirotoPrivate _briroto;
    /**
     * Non-null while the flight provider session runs; it guards both the start and the stop of
     * that session.
     */
    private GLocationProvider savedLocationProvider;
    private GTicketDetector ticketDetector;
    private ServerWatcher serverWatcher;
    private GJobQueue _jobQueue;

    /**
     * Values saved when the provider session starts and restored when it stops.
     */
    private int smsSendMode = 1;
    private boolean filteringEnabled = true;
    private boolean handoffAvailable = false;
    private boolean handoffAllowed = false;

    public GogoService() {
        config = CoreFactory.createPrimitive(2);
        config.put(Helpers.staticString("wifi_ssid"), HandoffConstants.GOGO_WIFI_SSID());
        config.put(Helpers.staticString("inflight_endpoint"), HandoffConstants.INFLIGHT_REST_ENDPOINT());
    }

    @Override
    public boolean isEnabled() {
        return _briroto != null;
    }

    @Override
    public String getProviderId() {
        return HandoffConstants.GOGO_PROVIDER_ID();
    }

    @Override
    public boolean isHandoffAvailable() {
        return (null != profile && handoffAvailable);
    }

    @Override
    public boolean isForceable() {
        return false;
    }

    @Override
    public String getActionUri(int code) {
        // Returns null while detached; otherwise the profile, the captured response text and the
        // current access token feed ActionUriBuilder.
        return (_briroto == null) ? null :
                ActionUriBuilder.buildActionUri(
                        code,
                        flightNumber,
                        profile,
                        _briroto.getServerPost().getAccessToken());
    }

    @Override
    public int getDisabledTicketFields() {
        return 10;
    }

    @Override
    public void allowHandoff() {
        // Only the first call has effect; the detector starts now if a profile is already
        // available, otherwise later from activateWithProfile.
        if (!handoffAllowed) {
            Debug.log(Debug.INFO, "[GogoService.allowHandoff]");
            handoffAllowed = true;
            startHandoffIfReady();
        }
    }

    @Override
    public boolean isHandoffAllowed() {
        return handoffAllowed;
    }

    @Override
    public void start(GBrirotoPrivate briroto) {
        Debug.log(Debug.INFO, "[GogoService.start]");
        // Only registers for Wi-Fi callbacks; the session itself begins in attach.
        briroto.getWifiManager().add(Helpers.wrapThis(this));
    }

    @Override
    public void stop() {
        Debug.log(Debug.INFO, "[GogoService.stop]");
        deactivate();
    }

    @Override
    public void activateProvider() {
        // Nothing to do here.
    }

    @Override
    public void deactivateProvider() {
        // Nothing to do here.
    }

    @Override
    public void setActive(boolean active) {
        Debug.log(Debug.INFO, "[GogoService.setActive]");
        // Passing false does nothing; true restarts polling only if no watcher is running.
        if (active) {
            if (!isWatchingServer()) {
                startWatchingServer();
            }
        }
    }

    @Override
    public void setProfile(GPrimitive profile) {
        this.profile = profile;
    }

    @Override
    public GPrimitive getConfig() {
        return config;
    }

    @Override
    public String getSSID() {
        return config.getString(Helpers.staticString("wifi_ssid"));
    }


    @Override
    public void attach(GBrirotoPrivate briroto) {
        // A second attach while attached is ignored.
        if (_briroto == null) {
            Debug.log(Debug.INFO, "[GogoService.activate]");
            _briroto = briroto;
            startWifiSession();
        }
    }


    @Override
    public void deactivate() {
        if (_briroto != null) {
            Debug.log(Debug.INFO, "[GogoService.deactivate]");
            stopWifiSession();
            _briroto = null;
        }
    }

    @Override
    public void activateWithProfile(String flightNumber, GPrimitive profile, boolean startHandoff) {
        Debug.log(Debug.INFO, "[GogoService.flightDetected]");
        this.flightNumber = flightNumber;
        this.profile = profile;
        // When called from ServerWatcher, startHandoff is the response's service-active flag, so
        // handoff is available only when the service reported Active.
        handoffAvailable = startHandoff;
        stopWatchingServer();
        startProviderSession();
        if (_briroto.isActive()) {
            _briroto.getHandoffManager().eventsOccurred(
                    _briroto,
                    BrirotoEvents.LISTENER_HANDOFF,
                    BrirotoEvents.HANDOFF_PROVIDER_AVAILABLE,
                    Helpers.wrapThis(this));
        }
        // Needed besides the call in startProviderSession, which is skipped on a repeated
        // detection while the provider session already runs.
        startHandoffIfReady();
    }

    private void startWifiSession() {
        if (null == _jobQueue) {
            Debug.log(Debug.INFO, "[GogoService.startWifiSession]");
            // The queue must exist before startWatchingServer, because the watcher keeps this
            // reference and adds no jobs while it is null.
            _jobQueue = new JobQueueImpl(_briroto.getHandler());
            _jobQueue.start(1);
            startWatchingServer();
            _briroto.getWifiManager().getWifiProvider().enablePulling(true, 10000);
        }
    }

    private void stopWifiSession() {
        if (null != _jobQueue) {
            Debug.log(Debug.INFO, "[GogoService.stopWifiSession]");
            // Tears down in the reverse order of setup while _briroto is still set; deactivate
            // clears it only afterwards. The queue stops last, once nothing can add jobs.
            stopHandoffSession();
            stopProviderSession();
            stopWatchingServer();

            _jobQueue.stop(StaticConfig.canAbortNetworkRequest());
            _jobQueue = null;
        }
    }

    private void startProviderSession() {
        if (null == savedLocationProvider) {
            Debug.log(Debug.INFO, "[GogoService.startProviderSession]");
            stopWatchingServer();

            // Save the existing provider, then create and add this provider to Briroto.
            GLocationManagerPrivate locationManager
                    = (GLocationManagerPrivate) _briroto.getLocationManager();
            // The current filtering state is saved before disabling it so stopProviderSession can
            // restore it.
            filteringEnabled = locationManager.isFilteringEnabled();
            locationManager.enableFiltering(false);
            savedLocationProvider = locationManager.getLocationProvider();
            // The flight provider shares this service's handler and job queue.
            locationManager.setLocationProvider(
                    new FlightLocationProvider(
                            _briroto.getHandler(),
                            _jobQueue,
                            config.getString(Helpers.staticString("inflight_endpoint"))));

            // Save the current SMS send mode and switch it for the flight.
            smsSendMode = _briroto.getSmsSendMode();
            _briroto.setSmsSendMode(3);

            // Register for handoff.
            GHandoffManagerPrivate handoffManager
                    = (GHandoffManagerPrivate) _briroto.getHandoffManager();
            handoffManager.setHandoffProvider(Helpers.wrapThis(this));

            startHandoffIfReady();
        }
    }

    private void stopProviderSession() {
        if (null != savedLocationProvider) {
            Debug.log(Debug.INFO, "[GogoService.stopProviderSession]");
            // Restore the original provider.
            GLocationManager locationManager = _briroto.getLocationManager();
            // Restores the settings saved in startProviderSession, in the same order they were
            // changed.
            locationManager.enableFiltering(filteringEnabled);
            locationManager.setLocationProvider(savedLocationProvider);
            savedLocationProvider = null;

            // Restore the original SMS send mode.
            _briroto.setSmsSendMode(smsSendMode);

            // Clear the handoff provider.
            GHandoffManagerPrivate handoffManager
                    = (GHandoffManagerPrivate) _briroto.getHandoffManager();
            handoffManager.setHandoffProvider(null);
        }
    }

    private void startHandoffIfReady() {
        // All three conditions must hold; allowHandoff, activateWithProfile and
        // startProviderSession each repeat this check when one of them may have changed.
        if (isEnabled() && isHandoffAvailable() && isHandoffAllowed()) {
            startHandoffSession();
        }
    }

    private void startHandoffSession() {
        // The null check makes repeated calls start at most one detector.
        if (null == ticketDetector) {
            Debug.log(Debug.INFO, "[GogoService.startHandoffSession]");
            ticketDetector = new TicketDetector(
                    _briroto,
                    profile,
                    HandoffConstants.GOGO_HANDOFF_PROVIDER(),
                    HandoffConstants.GOGO_PROVIDER_ID());
            // The detector is started before it is added as a listener, and stopHandoffSession
            // undoes these steps in reverse.
            ticketDetector.start();
            _briroto.addListener(ticketDetector);
        }
    }

    private void stopHandoffSession() {
        if (null != ticketDetector) {
            Debug.log(Debug.INFO, "[GogoService.stopHandoffSession]");
            _briroto.removeListener(ticketDetector);
            ticketDetector.stop();
            ticketDetector = null;
        }
    }

    private void startWatchingServer() {
        if (null == serverWatcher) {
            Debug.log(Debug.INFO, "[GogoService.startWatchingServer]");
            serverWatcher = new ServerWatcher(config.getString(Helpers.staticString("inflight_endpoint")));
            // start polls at once, and the watcher then retries on its own after failures.
            serverWatcher.start(
                    Helpers.wrapThis(this),
                    _briroto.getHandler(),
                    _jobQueue);
        }
    }

    private void stopWatchingServer() {
        if (null != serverWatcher) {
            Debug.log(Debug.INFO, "[GogoService.stopWatchingServer]");
            serverWatcher.stop();
            serverWatcher = null;
        }
    }

    private boolean isWatchingServer() {
        return (null != serverWatcher);
    }
}
