/*
 * Stores a place as a latitude/longitude pair, a name, two address lines, a phone number and an
 * image, with getters and setters for each. Equality uses the name plus coordinates truncated to
 * thousandths of a degree. encode() and decode() move the fields through a GPrimitive under short
 * keys, and the image travels as its cached URL.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GImage;
import com.briroto.android.api.GPlace;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class PlaceData implements GPlacePrivate
{
    /**
     * Constructor.
     */
    public PlaceData()
    {
        // The name, the address lines, the phone number and the image start null; clone() and
        // decode() rely on this constructor and then fill the fields in.
        _latitude = 0;
        _longitude = 0;
    }

    /**
     * Constructor.
     */
    public PlaceData(double latitude, double longitude, String name)
    {
        _latitude = latitude;
        _longitude = longitude;
        _name = name;
    }

    /**
     * @docnotrequired
     */
    @Override
    public boolean hasLocation()
    {
        // Whether 0,0 or any other pair counts as a location is decided by Location.isValid, not
        // by a flag here.
        return Location.isValid(_latitude, _longitude);
    }

    /**
     * @docnotrequired
     */
    @Override
    public double getLatitude()
    {
        return _latitude;
    }

    /**
     * @docnotrequired
     */
    @Override
    public double getLongitude()
    {
        return _longitude;
    }

    /**
     * @docnotrequired
     */
    @Override
    public int getLatitudeE6()
    {
        // The cast truncates toward zero: 37.4219999 gives 37421999 and -122.0840575 gives
        // -122084057. Values beyond about ±2147.48 degrees saturate at the int limits.
        return (int)(_latitude * 1000000.0);
    }

    /**
     * @docnotrequired
     */
    @Override
    public int getLongitudeE6()
    {
        return (int)(_longitude * 1000000.0);
    }

    @Override
    public String getName()
    {
        return _name;
    }

    @Override
    public GPlace clone()
    {
        // Each field is copied by hand; the image is not copied, so the clone has a null image and
        // encodes no "imgurl".
        PlaceData place = new PlaceData();
        place._latitude = _latitude;
        place._longitude = _longitude;
        place._name = _name;
        place.addressLine1 = addressLine1;
        place.addressLine2 = addressLine2;
        place.phoneNumber = phoneNumber;
        return place;
    }

    @Override
    public String getAddressLine1()
    {
        return addressLine1;
    }

    @Override
    public String getAddressLine2()
    {
        return addressLine2;
    }

    @Override
    public String getPhoneNumber()
    {
        return phoneNumber;
    }

    @Override
    public GImage getImage()
    {
        return image;
    }

    @Override
    public void setName(String name)
    {
        _name = name;
    }

    @Override
    public void setLocation(double latitude, double longitude)
    {
        _latitude = latitude;
        _longitude = longitude;
    }

    @Override
    public void setAddressLine1(String addressLine1)
    {
        this.addressLine1 = addressLine1;
    }

    @Override
    public void setAddressLine2(String addressLine2)
    {
        this.addressLine2 = addressLine2;
    }

    @Override
    public void setPhoneNumber(String phoneNumber)
    {
        this.phoneNumber = phoneNumber;
    }

    @Override
    public void setImage(GDrawable drawable)
    {
        // A null drawable leaves any existing image in place.
        if (null != drawable)
        {
            // The cache key is built from the current coordinates and name, so call this after
            // setLocation() and setName(). For latitude 1.5, longitude 2.25 and name "Cafe", the
            // key is "briroto-place:1.5_2.25_Cafe.jpg", and without a name it is
            // "briroto-place:1.5_2.25.jpg".
            StringBuilder sb = new StringBuilder(256);
            sb.append("briroto-place:");
            sb.append(_latitude);
            sb.append('_');
            sb.append(_longitude);
            if (!Helpers.isEmpty(_name))
            {
                sb.append('_');
                sb.append(_name);
            }
            sb.append(".jpg");
            image = new CachedImage(sb.toString(), drawable);
        }
    }

    /**
     * @docnotrequired
     */
    @Override
    public boolean isEqual(GCommon obj)
    {
        boolean equal = false;
        // A null argument gives false; an object of any other class fails this cast with a
        // ClassCastException.
        PlaceData other = (PlaceData)obj;
        if ((null != other) &&
            Helpers.safeEquals(_name, other._name))
        {
            // Add on location to name to determine if this place is the same
            // as the one passed in.  Convert to ints to drop some places and
            // also avoid using 'equal enough' double comparison.
            int thisLat = (int)(_latitude * 1000);
            int thisLng = (int)(_longitude * 1000);
            int otherLat = (int)(other._latitude * 1000);
            int otherLng = (int)(other._longitude * 1000);
            // Coordinates are truncated, not rounded: 10.0019 and 10.0011 both give 10001 and
            // match, while 10.0009 and 10.0011 give 10000 and 10001 and do not match, though they
            // are closer together.
            if ((thisLat == otherLat) &&
                (thisLng == otherLng))
            {
                equal = true;
            }
        }
        return equal;
    }

    @Override
    public void encode(GPrimitive output, int flags)
    {
        // Latitude and longitude are always written, even at 0; the other keys are written only
        // when non-empty, so decode() must cope with their absence.
        output.put(Helpers.staticString("lt"),	_latitude);
        output.put(Helpers.staticString("ln"),	_longitude);
        if (!Helpers.isEmpty(_name))
        {
            output.put(Helpers.staticString("nm"),		_name);
        }
        if (!Helpers.isEmpty(addressLine1))
        {
            output.put(Helpers.staticString("al1"),addressLine1);
        }
        if (!Helpers.isEmpty(addressLine2))
        {
            output.put(Helpers.staticString("al2"),addressLine2);
        }
        if (!Helpers.isEmpty(phoneNumber))
        {
            output.put(Helpers.staticString("phn"),phoneNumber);
        }
        if (null != image)
        {
            output.put(Helpers.staticString("imgurl"),image.getUrl());
        }
    }

    /**
     * @docnotrequired
     */
    @Override
    public void decode(GPrimitive input)
    {
        // Every key is read and assigned, so any earlier name, address or phone value is
        // overwritten by whatever the getter returns for a missing key.
        _latitude = input.getDouble(Helpers.staticString("lt"));
        _longitude = input.getDouble(Helpers.staticString("ln"));
        _name = input.getString(Helpers.staticString("nm"));
        addressLine1 = input.getString(Helpers.staticString("al1"));
        addressLine2 = input.getString(Helpers.staticString("al2"));
        phoneNumber = input.getString(Helpers.staticString("phn"));
        String url = input.getString(Helpers.staticString("imgurl"));
        // The image is rebuilt from its URL with no drawable. When there is no URL, the current
        // image is kept rather than cleared.
        if (!Helpers.isEmpty(url))
        {
            image = new CachedImage(url, null);
        }
    }

    public double                   _latitude;
    public double                   _longitude;
    public String                   _name;
    public String                   addressLine1;
    public String                   addressLine2;
    public String                   phoneNumber;
    public GImagePrivate            image;
}
