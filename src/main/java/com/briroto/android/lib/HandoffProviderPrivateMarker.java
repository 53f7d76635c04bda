package com.briroto.android.lib;

/**
 * Marker interface for handoff providers.
 */
interface HandoffProviderPrivateMarker extends GHandoffProviderPrivate {
}
