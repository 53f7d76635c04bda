/*
 * Receives the callbacks of the GLocationProvider it was set on: each new fix, and each state
 * change as an int.
 */
package com.briroto.android.core;

/**
 * Receives the fixes and state changes of a GLocationProvider.
 */
public interface GLocationListener extends GCommon
{
    public void locationChanged(GLocation location);
    public void stateChanged(int state);
}
