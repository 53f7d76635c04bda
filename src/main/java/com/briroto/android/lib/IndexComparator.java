/*
 * Orders items by ascending sortOrder. compare delegates to compareItems, which returns the
 * difference of the two sort orders.
 */
package com.briroto.android.lib;

public class IndexComparator implements OrderedItemComparator
{
    public IndexComparator()
    {
    }

    public int compare(OrderedItem a, OrderedItem b)
    {
        return compareItems(a,b);
    }

    public int compareItems(OrderedItem a, OrderedItem b)
    {
        return a.sortOrder - b.sortOrder;
    }
}
