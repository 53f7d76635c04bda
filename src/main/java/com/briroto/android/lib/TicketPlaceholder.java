package com.briroto.android.lib;

//  =======================================================================

class TicketPlaceholder
{
    //  constructor
    public TicketPlaceholder()
    {

    }
}

//  =======================================================================
