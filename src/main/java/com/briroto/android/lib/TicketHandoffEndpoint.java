package com.briroto.android.lib;

import com.briroto.android.api.GHandoffProvider;
import com.briroto.android.core.GPrimitive;

class TicketHandoffEndpoint extends SetOwnershipRequest
{
    public TicketHandoffEndpoint(GBrirotoPrivate briroto, GTicketPrivate ticket, String password, GPrimitive contact, String providerId)
    {
        super(briroto, ticket, password, contact);
        _providerId = providerId;
    }

    @Override
    public boolean shouldRetry(boolean online, int errorType)
    {
        // If the briroto library is started, the handoff provider still matches the provider Id and
        // the provider is enabled, indicate we should retry the request.
        boolean result = false;
        if (_briroto.isStarted()) {
            GHandoffProvider source = _briroto.getHandoffManager().getHandoffProvider();
            if ((source != null) && (source.getProviderId().equals(_providerId))) {
                result = source.isEnabled();
            }
        }
        return result;
    }

    private String _providerId;
}
