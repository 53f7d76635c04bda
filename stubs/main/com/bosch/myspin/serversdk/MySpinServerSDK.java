/*
 * Stand-in for the car head-unit SDK's entry class (com.bosch.myspin.serversdk.MySpinServerSDK),
 * which is not served. It has just the members the project calls. The head unit is a device: no
 * car is connected until a test connects one (connectCar). While one is, the connection and
 * car-data listeners hear of it and of each change of its data (changeCarData; a listener
 * registered then hears at once), and the map surface and the dialogs registered are shown on
 * the car's screen; without a car they can't be.
 */
package com.bosch.myspin.serversdk;

import android.app.Application;
import android.app.Dialog;
import android.location.Location;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MySpinServerSDK {

    public interface ConnectionStateListener {
        void onConnectionStateChanged(boolean isConnected);
    }

    public interface VoiceControlListener {
    }

    private static MySpinServerSDK INSTANCE = new MySpinServerSDK();

    private final List<ConnectionStateListener> connectionStateListeners = new ArrayList<>();
    private final List<OnCarDataChangeListener> carDataListeners = new ArrayList<>();
    private boolean connected;
    private boolean nightMode, stationary;
    private Location carLocation;
    private View surfaceViewOnCar;
    private final List<Dialog> dialogsOnCar = new ArrayList<>();

    public static MySpinServerSDK sharedInstance() {
        return INSTANCE;
    }

    /** A new device's head unit: no car, no listeners (after each test). */
    public static void reset() {
        INSTANCE = new MySpinServerSDK();
    }

    /**
     * A car's head unit connects, with its light (night mode or not), whether it stands still and
     * its position (or null).
     */
    public void connectCar(boolean nightMode, boolean stationary, Location location) {
        connected = true;
        for (ConnectionStateListener listener : new ArrayList<>(connectionStateListeners))
            listener.onConnectionStateChanged(true);
        changeCarData(nightMode, stationary, location);
    }

    /** The car's data change; while a car is connected, the car-data listeners hear of it. */
    public void changeCarData(boolean nightMode, boolean stationary, Location location) {
        this.nightMode = nightMode;
        this.stationary = stationary;
        carLocation = location;
        if (connected)
            for (OnCarDataChangeListener listener : new ArrayList<>(carDataListeners))
                tellCarData(listener);
    }

    /** The car goes; what was shown on its screen is gone. */
    public void disconnectCar() {
        connected = false;
        surfaceViewOnCar = null;
        dialogsOnCar.clear();
        for (ConnectionStateListener listener : new ArrayList<>(connectionStateListeners))
            listener.onConnectionStateChanged(false);
    }

    /** The map surface shown on the car's screen, or null. */
    public View getSurfaceViewOnCar() {
        return surfaceViewOnCar;
    }

    /** The dialogs shown on the car's screen while it is connected. */
    public List<Dialog> getDialogsOnCar() {
        return new ArrayList<>(dialogsOnCar);
    }

    public void registerApplication(Application application) throws MySpinException {
        if (application == null) throw new MySpinException("no application");
    }

    public boolean isConnected() {
        return connected;
    }

    public void registerConnectionStateListener(ConnectionStateListener listener) throws MySpinException {
        if (listener == null)
            return;
        connectionStateListeners.add(listener);
        if (connected)
            listener.onConnectionStateChanged(true);
    }

    public void unregisterConnectionStateListener(ConnectionStateListener listener) throws MySpinException {
        connectionStateListeners.remove(listener);
    }

    public void registerCarDataChangedListener(OnCarDataChangeListener listener) throws MySpinException {
        if (listener == null)
            return;
        carDataListeners.add(listener);
        if (connected)
            tellCarData(listener);
    }

    public void unregisterCarDataChangedListener(OnCarDataChangeListener listener) throws MySpinException {
        carDataListeners.remove(listener);
    }

    public void registerDialog(Dialog dialog) throws MySpinException {
        if (!isConnected()) throw new MySpinException("no car connected");
        dialogsOnCar.add(dialog);
    }

    public void registerSurfaceView(View view) throws MySpinException {
        if (!isConnected()) throw new MySpinException("no car connected");
        surfaceViewOnCar = view;
    }

    public void unregisterSurfaceView(View view) {
        if (surfaceViewOnCar == view)
            surfaceViewOnCar = null;
    }

    private void tellCarData(OnCarDataChangeListener listener) {
        listener.onDayNightModeChanged(nightMode);
        listener.onCarStationaryStatusChanged(stationary);
        if (carLocation != null)
            listener.onLocationUpdate(carLocation);
    }
}
