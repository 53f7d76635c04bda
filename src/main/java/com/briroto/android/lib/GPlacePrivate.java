/*
 * Adds mutators to GPlace, along with persistence through GPersistable, an image, and an isEqual
 * that takes any GCommon.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GImage;
import com.briroto.android.api.GPlace;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GPersistable;

/**
 * Library-side place with mutators and persistence.
 */
public interface GPlacePrivate extends GPlace, GPersistable
{
    String getAddressLine1();
    String getAddressLine2();
    GImage getImage();
    /**
     * The position is read as two int E6 values but written through setLocation as two doubles.
     */
    int getLatitudeE6();
    int getLongitudeE6();
    String getPhoneNumber();
    boolean isEqual(GCommon obj);
    void setAddressLine1(String addressLine1);
    void setAddressLine2(String addressLine2);
    void setImage(GDrawable drawable);
    void setLocation(double latitude, double longitude);
    void setName(String name);
    void setPhoneNumber(String phoneNumber);
}
