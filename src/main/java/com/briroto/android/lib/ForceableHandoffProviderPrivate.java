package com.briroto.android.lib;

/**
 * Marker interface for forceable handoff providers.
 */
interface ForceableHandoffProviderPrivate extends GHandoffProviderPrivate {
}
