/*
 * Declares an address-book favourite with an address, a name and an int type, which can be turned
 * into a GTicket.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GTicket;
import com.briroto.android.core.GCommon;

/**
 * A favourite entry of the phone's address book.
 */
public interface GPhoneFavorite extends GCommon
{
    String getAddress();
    String getName();
    int getType();
    GTicket toTicket();
}
