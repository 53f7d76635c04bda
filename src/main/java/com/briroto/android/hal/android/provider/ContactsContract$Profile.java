package com.briroto.android.hal.android.provider;

import android.net.Uri;

/**
 * CONTENT_URI stays null until ContactsContract.init resolves it.
 */
public class ContactsContract$Profile
{
    public static Uri CONTENT_URI = null;
}
