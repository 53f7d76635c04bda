/*
 * Compares the Context's permission check with PERMISSION_GRANTED; checkCallingOrSelfPermission
 * also succeeds while the app handles a call from another process that holds the permission.
 */
package com.briroto.android.hal;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Checks whether the app currently holds a permission.
 */
final class PermissionHelper
{
    public static boolean hasPermission(Context context, String permission)
    {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private PermissionHelper()
    {
    }
}
