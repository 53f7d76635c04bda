/*
 * Holds a favorite's name, address and type, fixed at construction, and turns them into a ticket.
 * The ticket carries a single invite built from these three values.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GTicket;
import com.briroto.android.api.BrirotoFactory;

class PhoneFavorite implements GPhoneFavorite
{
    /**
     * Constructor.
     */
    public PhoneFavorite(String name, String address, int type)
    {
        _name       =   name;
        this.address   =   address;
        _type       =   type;
    }

    /**
     * @docnotrequired Documented in GPhoneFavorite interface.
     */
    @Override
    public String getName()
    {
        return _name;
    }

    /**
     * @docnotrequired Documented in GPhoneFavorite interface.
     */
    @Override
    public String getAddress()
    {
        return address;
    }

    /**
     * @docnotrequired Documented in GPhoneFavorite interface.
     */
    @Override
    public int getType()
    {
        return _type;
    }

    /**
     * @docnotrequired Documented in GPhoneFavorite interface.
     */
    @Override
    public GTicket toTicket()
    {
        // A new ticket is built on each call; the favorite supplies nothing to it but the one
        // invite added below.
        GTicket ticket = BrirotoFactory.createTicket(0, null, null);
        ticket.addInvite(BrirotoFactory.createInvite(_type, _name, address));

        return ticket;
    }

    private String _name;
    private String address;
    private int _type;
}
