/*
 * Declares one search hit: name, address, URL and position, an icon as a loadable GImage, and the
 * phone numbers and phone number types as two string arrays.
 */
package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GLatLng;

/**
 * One place found by a place search.
 */
public interface GPlaceSearchResult extends GCommon {
    public String getAddress();
    public GImage getIcon();
    public GLatLng getLocation();
    public String getName();
    public GArray<String> getPhoneNumberTypes();
    public GArray<String> getPhoneNumbers();
    public String getUrl();
}
