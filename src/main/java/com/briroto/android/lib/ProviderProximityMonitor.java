/*
 * Region monitoring backed by a platform proximity provider built from the app context. The
 * listener is handed straight to the provider, so region events never pass through this class.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GProximityListener;
import com.briroto.android.core.GProximityProvider;
import com.briroto.android.core.GRegion;
import com.briroto.android.hal.HalFactory;

/**
 * This monitor uses the provider based geo fence implementation
 */
class ProviderProximityMonitor implements ProximityMonitor {

    @Override
    public void attach(GBrirotoPrivate briroto, GProximityListener listener) {
        _proximityProvider = HalFactory.createProximityProvider(briroto.getContextHolder().getContext());
        _proximityProvider.setProximityListener(listener);
    }

    @Override
    public void stop() {
        _proximityProvider = null;
    }

    @Override
    public void startMonitoring(GRegion region) {
        // The provider is null before attach and after stop, so calls made then do nothing.
        if (_proximityProvider != null) {
            _proximityProvider.startMonitoring(region);
        }
    }

    @Override
    public void stopMonitoring(GRegion region) {
        if (_proximityProvider != null) {
            _proximityProvider.stopMonitoring(region);
        }
    }

    private GProximityProvider _proximityProvider;
}
