package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;

/**
 * Handoff provider that can receive profile related commands.
 */
interface ProfileHandoffProvider extends GHandoffProviderPrivate
{
    /**
     * Activates a handoff provider with the provided profile.
     *
     * @param providerId Target provider id.
     * @param profile Profile with which the provider should be activated.
     * @param activate True to activate, false not.
     */
    void activateWithProfile( String providerId, GPrimitive profile, boolean activate );
}
