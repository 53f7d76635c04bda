/*
 * An ordered item whose constructor only sets its sort order.
 */
package com.briroto.android.lib;

class IndexedItem extends OrderedItem
{
    public IndexedItem(int sortOrder)
    {
        this.sortOrder = sortOrder;
    }
}
