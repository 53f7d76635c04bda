package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;

/**
 * Handoff provider that starts a {@link TicketDetector} for its profile once it is activated
 * and handoff is available and allowed.
 */
class ForceableHandoffProvider implements GHandoffProviderPrivate
{
    @Override
    public boolean isEnabled()
    {
        // Enabled only between start, which attaches a Briroto instance, and stop, which clears
        // it.
        return (_briroto != null);
    }

    public String getHandoffAddress()
    {
        return null;
    }

    @Override
    public String getProviderId()
    {
        return null;
    }

    @Override
    public boolean isHandoffAvailable()
    {
        // Handoff counts as available only once setProfile has supplied a non-null profile.
        return _profile != null;
    }

    @Override
    public boolean isForceable() {
        return true;
    }

    @Override
    public String getActionUri(int actionId) {
        return null;
    }

    @Override
    public int getDisabledTicketFields() {
        return 0;
    }

    @Override
    public void allowHandoff() {
    }

    @Override
    public boolean isHandoffAllowed() {
        return true;
    }

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        Debug.log(Debug.INFO, "[ForceableHandoffProvider.start]");

        _briroto = briroto;
    }

    @Override
    public void stop()
    {
        Debug.log(Debug.INFO, "[ForceableHandoffProvider.stop]");

        // Stop a running session first so the ticket detector is detached from Briroto.
        if (handoffActive)
            stopHandoffSession();

        // Cleared only after the session is stopped, because stopHandoffSession still uses
        // _briroto to remove the detector listener.
        _briroto = null;
    }

    @Override
    public void activateProvider()
    {
        // Starts a session only if enabled, a profile is set and handoff is allowed; otherwise
        // this does nothing.
        startHandoffSessionIfPossible();
    }

    @Override
    public void deactivateProvider()
    {
        stopHandoffSession();
    }

    @Override
    public void setActive(boolean active)
    {
        Debug.log(Debug.INFO, "[ForceableHandoffProvider.setActive]");
    }

    @Override
    public void setProfile(GPrimitive profile) {
        _profile = profile;
    }

    @Override
    public GPrimitive getConfig() {
        return _config;
    }

    /**
     * Iff Briroto is configured / initialized, then
     * attempt to start a ticket detector according
     * to provider config / state.
     */
    private void startHandoffSessionIfPossible()
    {
        Debug.log(Debug.INFO, "[ForceableHandoffProvider.startHandoffSessionIfPossible]");
        // isHandoffAllowed always returns true here, so the attached instance and the profile
        // decide.
        if (isEnabled() && isHandoffAvailable() && isHandoffAllowed())
            startHandoffSession();
    }

    private void startHandoffSession()
    {
        // Does nothing if a ticket detector is already running.

        if (ticketDetector == null) {
            Debug.log(Debug.INFO, "[ForceableHandoffProvider.startHandoffSession]");

            // The detector gets the current profile plus the null address and provider id from the
            // getters above.
            ticketDetector = new TicketDetector(_briroto, _profile, getHandoffAddress(), getProviderId());
            ticketDetector.start();

            // and ensure it's wired to events
            _briroto.addListener(ticketDetector);

            // handoffActive is true exactly while ticketDetector is set; stop relies on it to end
            // the session.
            handoffActive = true;
        }
    }

    private void stopHandoffSession()
    {
        // Safe to call even if detector is null.

        if (ticketDetector != null) {
            Debug.log(Debug.INFO, "[ForceableHandoffProvider.stopHandoffSession]");
            // The listener is removed before the detector is stopped and released.
            _briroto.removeListener(ticketDetector);
            ticketDetector.stop();
            ticketDetector = null;
            handoffActive = false;
        }
    }

    private GPrimitive _config;
    protected GPrimitive _profile;

    private boolean handoffActive = false;

    private GBrirotoPrivate     _briroto;
    private GTicketDetector     ticketDetector;
    private GJobQueue           _jobQueue;

}
