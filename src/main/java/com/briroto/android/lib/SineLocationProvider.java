/*
 * One callback without arguments, signalling that a simulated location is due.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

/**
 * Told when a simulated location is due.
 */
public interface SineLocationProvider extends GCommon
{
    void locationUpdated();
}
