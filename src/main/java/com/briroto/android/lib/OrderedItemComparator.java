/*
 * A package-private comparator type for OrderedItem values that adds nothing to Comparator.
 */
package com.briroto.android.lib;

import java.util.Comparator;

interface OrderedItemComparator extends Comparator<OrderedItem>
{
}
