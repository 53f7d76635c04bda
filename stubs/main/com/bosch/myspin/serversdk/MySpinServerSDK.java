/*
 * Stand-in for the car head-unit SDK's entry class (com.bosch.myspin.serversdk.MySpinServerSDK),
 * which is not served. It has just the members the project calls and reports that no car is
 * connected: registering succeeds, listeners are kept but never called, and a dialog or map
 * surface can't be shown on a car.
 */
package com.bosch.myspin.serversdk;

import android.app.Application;
import android.app.Dialog;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MySpinServerSDK {

    public interface ConnectionStateListener {
        void onConnectionStateChanged(boolean isConnected);
    }

    public interface VoiceControlListener {
    }

    private static final MySpinServerSDK INSTANCE = new MySpinServerSDK();

    private final List<ConnectionStateListener> connectionStateListeners = new ArrayList<>();
    private final List<OnCarDataChangeListener> carDataListeners = new ArrayList<>();

    public static MySpinServerSDK sharedInstance() {
        return INSTANCE;
    }

    public void registerApplication(Application application) throws MySpinException {
        if (application == null) throw new MySpinException("no application");
    }

    public boolean isConnected() {
        return false;
    }

    public void registerConnectionStateListener(ConnectionStateListener listener) throws MySpinException {
        connectionStateListeners.add(listener);
    }

    public void unregisterConnectionStateListener(ConnectionStateListener listener) throws MySpinException {
        connectionStateListeners.remove(listener);
    }

    public void registerCarDataChangedListener(OnCarDataChangeListener listener) throws MySpinException {
        carDataListeners.add(listener);
    }

    public void unregisterCarDataChangedListener(OnCarDataChangeListener listener) throws MySpinException {
        carDataListeners.remove(listener);
    }

    public void registerDialog(Dialog dialog) throws MySpinException {
        if (!isConnected()) throw new MySpinException("no car connected");
    }

    public void registerSurfaceView(View view) throws MySpinException {
        if (!isConnected()) throw new MySpinException("no car connected");
    }

    public void unregisterSurfaceView(View view) {
        // nothing is shown on a car, so there is nothing to take back
    }
}
