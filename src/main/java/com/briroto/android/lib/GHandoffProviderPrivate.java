/*
 * Adds lifecycle to GHandoffProvider: start, stop and setActive, activate and deactivate, and
 * GPrimitive in both directions, with a profile set in and a configuration read out.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GHandoffProvider;
import com.briroto.android.core.GPrimitive;

/**
 * Library-side handoff provider.
 */
public interface GHandoffProviderPrivate extends GHandoffProvider
{
    void start(GBrirotoPrivate briroto);
    void stop();
    void setActive(boolean active);
    void activateProvider();
    void deactivateProvider();
    void setProfile(GPrimitive profile);
    GPrimitive getConfig();
}
