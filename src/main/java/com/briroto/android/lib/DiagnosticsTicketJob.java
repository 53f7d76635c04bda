/*
 * A request job that posts one ticket's diagnostics list; the ticket id and events go straight to
 * the PropertyUpdateRequest constructor.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class DiagnosticsTicketJob extends PropertyUpdateRequest
{
    //=========================================================================
    // Constructors
    //=========================================================================

    public DiagnosticsTicketJob(GBrirotoPrivate briroto, String id, GPrimitive diagnostics)
    {
        super(briroto, id, diagnostics);
    }

    //=========================================================================
    // Public Methods
    //=========================================================================

    @Override
    public int shouldAdd(GApiEndpoint prev)
    {
        // Returns 0 whatever the previous endpoint is.
        return 0;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        // The path is appended even when ticketIds is empty; the method then returns false and
        // adds no ids parameter.
        url.append("tickets/append_diagnostics");
        boolean okay = !Helpers.isEmpty(ticketIds);

        if(okay)
        {
            url.append("?ids=");
            url.append(ticketIds);
        }

        return okay;
    }
}
