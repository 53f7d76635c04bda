/*
 * Runnable the provider posts after each result; each run submits one new status request.
 */
package com.briroto.android.lib;

class ProviderRetryTask implements Runnable {
    private FlightLocationProvider provider;

    public ProviderRetryTask(FlightLocationProvider provider) {
        this.provider = provider;
    }

    @Override
    public void run() {
        provider.requestLocation();
    }
}
