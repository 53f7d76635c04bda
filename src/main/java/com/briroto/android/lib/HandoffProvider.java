/*
 * Abstract ForceableHandoffProvider subclass whose implementations must report, as a string from
 * getProvider, the provider they hand off to.
 */
package com.briroto.android.lib;

/**
 * Base of the handoff providers that name the provider they hand tickets off to.
 */
abstract class HandoffProvider extends ForceableHandoffProvider
{
    public abstract String getProvider();
}
