/*
 * Holds one place search hit as PlaceSearchJob builds it: location, name, address, URL, icon and
 * two parallel phone vectors. Every getter returns the stored value, except getName, which
 * supplies a name when the stored one is empty.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GImage;
import com.briroto.android.api.GPlaceSearchResult;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GLatLng;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

class PlaceSearchResultImpl implements GPlaceSearchResult
{
    public PlaceSearchResultImpl(GLatLng location, String name, String address, String url, GImage icon, GVector<String> phoneNumberTypes, GVector<String> phoneNumbers)
    {
        _location = location;
        _name = name;
        _address = address;
        _url = url;
        _icon = icon;
        _phoneNumberTypes = phoneNumberTypes;
        _phoneNumbers = phoneNumbers;
    }

    @Override
    public GLatLng getLocation()
    {
        return _location;
    }

    @Override
    public String getName()
    {
        // An empty name is replaced once and kept in _name, so later calls return the same text.
        // Example: a location at 51.5, -0.12 gives "51.5, -0.12", and a null location gives "no
        // name".
        if (Helpers.isEmpty(_name)) {
            // No name, so generate one from the location.
            StringBuilder builder = new StringBuilder(64);
            if (_location == null) {
                builder.append("no name");
            } else {
                builder.append(_location.getLatitude());
                builder.append(", ");
                builder.append(_location.getLongitude());
            }
            _name = builder.toString();
        }

        return _name;
    }

    @Override
    public String getAddress()
    {
        return _address;
    }

    @Override
    public String getUrl()
    {
        return _url;
    }

    @Override
    public GImage getIcon()
    {
        return _icon;
    }

    @Override
    public GArray<String> getPhoneNumberTypes()
    {
        // Both phone arrays are null when the place had no numbers. Entries at the same index
        // belong together, a type with its number.
        return _phoneNumberTypes;
    }

    @Override
    public GArray<String> getPhoneNumbers()
    {
        return _phoneNumbers;
    }

    private GLatLng _location;
    private String _name;
    private String _address;
    private String _url;
    private GImage _icon;
    private GVector<String> _phoneNumberTypes;
    private GVector<String> _phoneNumbers;
}
