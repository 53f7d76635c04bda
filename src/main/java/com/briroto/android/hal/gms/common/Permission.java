/*
 * Holds the activity recognition permission name as a writable static string.
 */
package com.briroto.android.hal.gms.common;

public class Permission
{
    public static String ACTIVITY_RECOGNITION = "com.google.android.gms.permission.ACTIVITY_RECOGNITION";
}
