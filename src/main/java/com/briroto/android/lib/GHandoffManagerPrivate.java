/*
 * Adds lifecycle to GHandoffManager: start with the library object, setActive, stop, and attaching
 * a GHandoffProviderPrivate as its provider.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GHandoffManager;

/**
 * Library-side handoff manager.
 */
public interface GHandoffManagerPrivate extends GHandoffManager
{
    void setActive(boolean active);
    void setHandoffProvider(GHandoffProviderPrivate provider);
    void start(GBrirotoPrivate briroto);
    void stop();
}
