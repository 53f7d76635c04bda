/*
 * A package-private comparator type for tickets that adds nothing to Comparator.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GTicket;

import java.util.Comparator;

interface UserTicketComparator extends Comparator<GTicket>
{
}
