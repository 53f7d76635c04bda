package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * GHandoffProvider represents a handoff provider.
 */
public interface GHandoffProvider extends GCommon {
    /**
     * Checks whether the handoff is available.
     * @return whether the handoff is available
     */
    public boolean isHandoffAvailable();

    /**
     * Checks whether the provider is enabled.
     * @return whether the provider is enabled
     */
    public boolean isEnabled();

    /**
     * Returns the provider identifier.
     * @return the provider identifier
     */
    public String getProviderId();

    /**
     * Returns the URI for a handoff provider action.
     * @param action the action code
     * @return the URI for specified action code
     */
    public String getActionUri(int action);

    /**
     * Checks whether the provider is forceable.
     * @return whether the provider is forceable
     */
    public boolean isForceable();

    /**
     * Returns the disabled ticket fields.
     * @return the disabled ticket fields
     */
    public int getDisabledTicketFields();

    /**
     * Returns whether the handoff is allowed.
     * @return whether the handoff is allowed
     */
    public boolean isHandoffAllowed();

    /**
     * Allows handoff to be performed.
     */
    public void allowHandoff();
} /* end interface GHandoffProvider */
