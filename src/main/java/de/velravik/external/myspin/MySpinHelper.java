/*
 * Holds the head-unit state and the map view to mirror there, one instance per process. The view
 * is kept even while disconnected, and setIsConnected re-runs its registration, so a view set
 * before a car connects is registered once the connection flag turns true.
 */
package de.velravik.external.myspin;

import android.app.Dialog;
import android.view.View;

import com.bosch.myspin.serversdk.MySpinException;
import com.bosch.myspin.serversdk.MySpinServerSDK;

import de.velravik.util.Log;

/**
 * The app's side of the car head-unit connection: whether the app was started by the head unit,
 * whether a car is connected, and the dialogs and map surface shown on the car's screen.
 */
public class MySpinHelper {

    private static final String TAG = "MySpinHelper";

    private static MySpinHelper instance = null;

    private boolean isConnected = false;
    private boolean isStartedByMySpin = false;
    private View surfaceView = null;

    public static MySpinHelper Instance() {
        if (instance == null) {
            instance = new MySpinHelper();
        }
        return instance;
    }

    /**
     * The next Instance call starts disconnected and with no stored view.
     */
    public static void reset() {
        instance = null;
    }

    /**
     * Shows the dialog on the car's screen while a car is connected.
     */
    public static void registerMySpinDialog(Dialog dialog) {
        // While no car is connected the dialog is left unregistered with the SDK.
        if (Instance().isConnected()) {
            try {
                MySpinServerSDK.sharedInstance().registerDialog(dialog);
            } catch (MySpinException e) {
                Log.e(TAG, "registerDialog failed " + e.getMessage());
            }
        }
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void setIsConnected(boolean connected) {
        isConnected = connected;
        // On disconnect this only stores the same view again, since registration needs
        // isConnected.
        registerSurfaceView(surfaceView);
    }

    public boolean isStartedByMySpin() {
        return isStartedByMySpin;
    }

    public void setIsStartedByMySpin(boolean startedByMySpin) {
        isStartedByMySpin = startedByMySpin;
    }

    /**
     * Shows the map surface on the car's screen while a car is connected (again when one connects).
     */
    public void registerSurfaceView(View view) {
        surfaceView = view;
        // A null view clears the stored one and registers nothing.
        if (isConnected && view != null) {
            try {
                MySpinServerSDK.sharedInstance().registerSurfaceView(view);
            } catch (MySpinException e) {
                Log.e(TAG, "registerSurfaceView failed " + e.getMessage());
            }
        }
    }

    public void unregisterSurfaceView() {
        if (surfaceView != null) {
            // Runs whether or not a car is connected; clearing the field stops a later
            // setIsConnected from registering the view again.
            MySpinServerSDK.sharedInstance().unregisterSurfaceView(surfaceView);
            surfaceView = null;
        }
    }
}
