package com.briroto.android.api;

import com.briroto.android.core.GPrimitive;

/**
 * GHandoffManager manages handoff provider. Allows to disable handoff, ask for handoff provider, updated
 * handoff profile.
 * <p/>The {@code GHandoffManager} interface extends {@link com.briroto.android.api.GEventSink}.
 * See {@code GEventSink} for listener management.
 */
public interface GHandoffManager extends GEventSink {
    /**
     * Returns detected handoff provider.
     * @return the detected handoff provider
     */
    public GHandoffProvider getHandoffProvider();

    /**
     * Forces handoff to specific provider.
     * @param providerId required parameter that represents provider id that should be forced
     * @param options options containing platform specific configuration for handoff
     * @return whether or not given provider exists in the platform implementation
     */
    public boolean forceHandoffProvider(String providerId, GPrimitive options);

    /**
     * Overrides the provider configuration.
     * @param providerId the provider id to override
     * @param config the provider configuration
     */
    public void overrideProviderConfig(String providerId, GPrimitive config);

    /**
     * Disables the handoff provider.
     * @return whether or not the provider has been disabled
     */
    public boolean disableHandoffProvider();
} /* GHandoffManager */
