/*
 * Holds the Profile and DisplayPhoto contacts content URIs. They stay null until init copies them
 * by reflection from the platform's ContactsContract nested classes. Failures are swallowed, so
 * callers must treat a null URI as unavailable.
 */
package com.briroto.android.hal.android.provider;

import android.net.Uri;
import android.os.Build;

public class ContactsContract
{
    public static void init()
    {
        try {
            // Skips the lookup on releases below Ice Cream Sandwich while the profile URI is still
            // unset.
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) && (Profile.CONTENT_URI == null)) {
                return;
            }

            Class<?> profileClass = Class.forName("android.provider.ContactsContract$Profile");
            Class<?> displayPhotoClass = Class.forName("android.provider.ContactsContract$DisplayPhoto");
            Profile.CONTENT_URI = (Uri)profileClass.getField("CONTENT_URI").get(null);
            DisplayPhoto.CONTENT_URI = (Uri)displayPhotoClass.getField("CONTENT_URI").get(null);
        }
        catch (Throwable throwable) {
        }
    }

    public static class Profile
    {
        public static Uri CONTENT_URI = null;
    }

    public static class DisplayPhoto
    {
        public static Uri CONTENT_URI = null;
    }
}
