/*
 * Makes sure storage and phone-state permissions are granted before the app starts, then hands
 * over to two hooks for subclasses. onCreate initializes the ResourceManager and checks the
 * permissions. Below Android M, or with all of them granted, the create hook runs at once;
 * otherwise all missing permissions go into a single system request. If every requested permission
 * is granted, the create hook runs from the result callback, and any denial shows a dialog whose
 * button ends the process. onResume runs the resume hook only while no request or explanation
 * dialog is open, so the create hook runs first.
 */
package de.velravik.maptrip;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import de.velravik.gui.AlertDialogBuilderFactory;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.util.Log;
import de.velravik.util.Statistics;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity requesting the permissions needed at startup, before initializing the app.
 */

public class RequestStartPermissionsActivity extends AppActivity
{
    /**
     * Request code checked in onRequestPermissionsResult; other codes fall through the switch with
     * no action.
     */
    private final static int START_ACTIVITY_REQUEST_CODE = 4;
    /**
     * Set by requestPermissions until the result arrives; while it is set, onResume skips the
     * resume hook.
     */
    private boolean isRequestPending = false;
    /**
     * True from the moment an explanation dialog is shown until its button is pressed.
     */
    private boolean isWhyDialogPending= false;
    private boolean isResuming = false;
    /**
     * Rebuilt on each check with the permissions still missing; requestPermissions turns it into
     * the request array.
     */
    List<String> mNeededpermissions = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    
        super.onCreate(savedInstanceState);

        Log.i("RequestStartPermissionsActivity","onCreate");
        // init the resource manager first of all
        ResourceManager.initResourceManager(this);
        
        getPermissionsAndContinueOnCreate();
    
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        
        // While the request or an explanation dialog is pending, the resume hook is deferred. It
        // runs after a grant in the resume that follows the permission dialog, with isResuming
        // marking the deferral.
        if (!isRequestPending && !isWhyDialogPending)
        {
            continueOnResumeAfterPermissionsGranted();
        }
        else
            isResuming = true;
    }

    public void getPermissionsAndContinueOnCreate()
    {
        mNeededpermissions = new ArrayList<>();
        // Stays true only when none of the three permissions is missing.
        boolean requestPermission = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            continueOnCreateAfterPermissionsGranted();
        }
        else
        
        {
            // Every missing permission is collected first, so the user gets one request covering
            // all of them.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                requestPermission = false;
                mNeededpermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                }
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                requestPermission = false;
                mNeededpermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            {
                requestPermission = false;
                mNeededpermissions.add(Manifest.permission.READ_PHONE_STATE);
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE))
                {
                }
            }

            if (requestPermission)
            {
                continueOnCreateAfterPermissionsGranted();
            }
            else
            {
                requestPermissions();
            }
        }
    }

    private void requestPermissions()
    {
        String[] array = new String[mNeededpermissions.size()];

        array = mNeededpermissions.toArray(array);

        // Must be set before the request: the system dialog pauses the activity, and the onResume
        // that follows checks this flag.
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
                // i indexes grantResults alongside permissions.
                int i = 0;
                for (String onepermission : permissions)
                {
                    // Storage and phone state are judged the same way, and one denied entry clears
                    // all. Example: both storage permissions granted and phone state denied give
                    // atleastOne true and all false, so the exit dialog is shown.
                    if (onepermission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)|| onepermission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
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
                    else if (onepermission.equals(Manifest.permission.READ_PHONE_STATE))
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
                // An empty result leaves atleastOne false and also leads to the exit dialog.
                if (atleastOne && all)
                {
                    continueOnCreateAfterPermissionsGranted();
                    // The create hook runs before the resume hook, the same order as the lifecycle
                    // when no request was needed: the permission dialog paused this activity, and
                    // its onResume, which follows, runs the resume hook once.
                    isResuming = false;
                }
                else
                {
                    explainWhyThenExitApplication();
                }
                break;
        }
    }
    
    private void explainWhyThenRequestPermissions()
    {

        AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(this);
        builder.setTitle(R.string.permissions_why_general_title);
        builder.setMessage(R.string.permissions_why_general_long_text);
        
        builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
                {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                isWhyDialogPending = false;
                requestPermissions();
            }
        });

        // Set before showing, so an onResume during the dialog skips the resume hook; the OK
        // button clears it and then issues the request.
        isWhyDialogPending = true;
        try
        {
            // If showing fails, the exception is swallowed and the dialog's button callback never
            // runs.
            builder.show();
        }
        catch (Exception e)
        {
            // ignore failures to show the dialog
        }
        
    }
    
    private void explainWhyThenExitApplication()
    {

        AlertDialog.Builder builder = AlertDialogBuilderFactory.createAlertDialog(this);
        builder.setTitle(R.string.permissions_why_general_title);
        builder.setMessage(R.string.permissions_why_general_text);
        builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                isWhyDialogPending = false;
                exitApplication();
            }
        });

        // The same deferral as the other dialog, but the OK button ends the application instead of
        // asking again.
        isWhyDialogPending = true;
        try
        {
            builder.show();
        }
        catch (Exception e)
        {
            // ignore failures to show the dialog
        }
        
    }

    /**
     * Runs either directly from getPermissionsAndContinueOnCreate or from the result callback
     * after a full grant.
     */
    public void continueOnCreateAfterPermissionsGranted()
    {
    // hook for derived classes, called from onCreate once the permissions are granted
    }   
    
    /**
     * Runs from onResume only while no request or explanation dialog is pending.
     */
    public void continueOnResumeAfterPermissionsGranted()
    {
        // hook for derived classes, called from onResume once the permissions are granted
    }

    private void exitApplication()
    {
        // Statistics are closed before the activity finishes; System.exit(0) then ends the whole
        // process, not just this activity.
        Statistics.Instance().exitApplication();
        finish();
        System.exit(0);
    }

}
