/*
 * Checks the fine location permission and runs the continueAfterPermissionsGranted hook once the
 * permission is available. Below Android M, or when the permission is already granted, the hook
 * runs straight from getPermissions. Otherwise the system request is issued, and the hook runs
 * from onRequestPermissionsResult only if the user grants it. isRequestPending blocks a second
 * request while one is open, and a denial runs nothing.
 */
package de.velravik.maptrip;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity asking only for the fine location permission.
 */

public class RequestCompanionPermissionsActivity extends AppActivity
{
    /**
     * Request code matched in onRequestPermissionsResult; results with any other code run nothing.
     */
    private final static int START_ACTIVITY_REQUEST_CODE = 4;
    /**
     * Set when a request is issued and cleared when any result arrives, whatever its code.
     */
    private boolean isRequestPending = false;
    List<String> mNeededpermissions = null;

    public void getPermissions()
    {
        // Calls made while a request is open do nothing.
        if (!isRequestPending)
        {
            mNeededpermissions = new ArrayList<>();
            // Stays true only when nothing is missing, and then the hook runs without any request.
            boolean requestPermission = true;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            {
                continueAfterPermissionsGranted();
            }
            else
            
            {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                {
                    requestPermission = false;
                    mNeededpermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                }
                
                if (requestPermission)
                {
                    continueAfterPermissionsGranted();
                }
                else
                {
                    requestPermissions();
                }
            }
        }
    }

    private void requestPermissions()
    {
        // The array is sized to the list so toArray can fill it with the missing permissions.
        String[] array = new String[mNeededpermissions.size()];

        array = mNeededpermissions.toArray(array);

        isRequestPending = true;

        ActivityCompat.requestPermissions(this, array, START_ACTIVITY_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        boolean atleastOne = false;
        boolean all = true;

        isRequestPending = false;
        switch (requestCode)
        {
            case START_ACTIVITY_REQUEST_CODE:
                // i indexes grantResults, which runs parallel to permissions.
                int i = 0;
                for (String permission : permissions)
                {
                    if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION))
                    {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                        {
                            atleastOne = true;
                        }
                        else
                        {
                            all = false;
                        }
                    }
                    i++;
                }
                // Both flags are required: an empty result, as when the request is interrupted,
                // leaves atleastOne false and runs nothing.
                if (atleastOne && all)
                {
                    continueAfterPermissionsGranted();
                }
        }
    }

    public boolean hasAllPermissions()
    {
        // Checks without asking the user; true below M, where permissions are granted at install.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                || (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    public void continueAfterPermissionsGranted()
    {
    // hook for derived classes, called once the permission is granted
    }
}
