/*
 * Declares an address-book person with names, a company, an avatar, a long id, a span and a list
 * of GContact entries that can be added and sorted.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GImage;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

/**
 * A person of the address book with their contacts.
 */
public interface GPerson extends GCommon
{
    void addContact(GContact contact);
    GImage getAvatar();
    String getCompany();
    GArray<GContact> getContacts();
    String getFirstName();
    long getId();
    String getLastName();
    String getName();
    /**
     * Each name part also has a normalized getter alongside the plain one.
     */
    String getNormalizedCompany();
    String getNormalizedFirstName();
    String getNormalizedLastName();
    String getNormalizedName();
    int getSpan();
    void prepareAvatar();
    void sortContacts();
}
