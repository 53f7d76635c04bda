/*
 * One contact entry: its type code, label, raw and normalized address, and a sort rank.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

public interface GContact extends GCommon
{
    public int getType();
    public String getLabel();
    public String getAddress();
    public String getNormalizedAddress();
    public int getSortRank();
}
