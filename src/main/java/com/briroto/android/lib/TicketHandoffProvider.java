/*
 * Supplies the ticket hand-off provider name and ID to HandoffProvider, keeping no state of its
 * own.
 */
package com.briroto.android.lib;

//  =======================================================================

class TicketHandoffProvider extends HandoffProvider
{
    //  constructor / initialization
    public TicketHandoffProvider()
    {
    }

    /*--------------------------------------------------*/
    /*  HandoffProvider Implementation                  */
    /*--------------------------------------------------*/

    //  get hand-off provider
    @Override
    public String getProvider()
    {
        // Read through a method call each time rather than cached in a field.
        return HandoffConstants.TICKET_HANDOFF_PROVIDER();
    }

    //  retrieve provider ID
    public String getProviderId()
    {
        // This ID is paired with the provider name returned above.
        return HandoffConstants.TICKET_HANDOFF_PROVIDER_ID();
    }
}

//  =======================================================================
