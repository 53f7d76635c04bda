/*
 * Holds public sort order, label, detail and name fields. The protected constructor limits
 * creation to subclasses and this package.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

public class OrderedItem implements GCommon
{
    public int sortOrder;
    public String detail;
    public String label;

    protected OrderedItem() { };
    public String _name;

}
