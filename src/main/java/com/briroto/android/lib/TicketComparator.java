/*
 * Names a package-private comparator of GTicket values; TicketOrderComparator implements it.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GTicket;

import java.util.Comparator;

interface TicketComparator extends Comparator<GTicket>
{
}
