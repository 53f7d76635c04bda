/*
 * Reports the same HandoffConstants id as both its handoff address and its provider id.
 */
package com.briroto.android.lib;

class MojioHandoffProvider extends ForceableHandoffProvider
{
    public MojioHandoffProvider()
    {

    }

    public String getHandoffAddress()
    {
        return HandoffConstants.MOJIO_PROVIDER_ID();
    }

    public String getProviderId()
    {
        return HandoffConstants.MOJIO_PROVIDER_ID();
    }
}
