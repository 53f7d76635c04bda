// Stands in for the connection of a GoogleApiClient to the Google Play services app of a device,
// which Robolectric does not have.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A client as {@link ShadowGoogleApiClientBuilder} builds it: connect() asks the device whether
 * Play services are there (the availability ShadowGooglePlayServicesUtil reports) and tells the
 * listeners on the main thread, connected or failed with that result, as the library does. The
 * location APIs (the shadows in com.google.android.gms.location) serve it while it is connected.
 * A disconnect() before that answer cancels the connection.
 */
public class PlayServicesApiClient extends GoogleApiClient {

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean connecting, connected;

    PlayServicesApiClient(Context context, List<ConnectionCallbacks> callbacks, List<OnConnectionFailedListener> failedListeners) {
        this.context = context;
        this.callbacks = new ArrayList<ConnectionCallbacks>(callbacks);
        this.failedListeners = new ArrayList<OnConnectionFailedListener>(failedListeners);
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public Looper getLooper() {
        return Looper.getMainLooper();
    }

    @Override
    public synchronized void connect() {
        if (connected || connecting)
            return;
        connecting = true;
        main.post(new Runnable() {
            @Override
            public void run() {
                int availability = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
                synchronized (PlayServicesApiClient.this) {
                    if (!connecting)
                        return;
                    connecting = false;
                    connected = availability == ConnectionResult.SUCCESS;
                }
                if (availability == ConnectionResult.SUCCESS) {
                    for (ConnectionCallbacks listener : new ArrayList<ConnectionCallbacks>(callbacks))
                        listener.onConnected(null);
                } else {
                    for (OnConnectionFailedListener listener : new ArrayList<OnConnectionFailedListener>(failedListeners))
                        listener.onConnectionFailed(new ConnectionResult(availability));
                }
            }
        });
    }

    @Override
    public synchronized void disconnect() {
        connected = false;
        connecting = false;
    }

    @Override
    public void reconnect() {
        disconnect();
        connect();
    }

    @Override
    public synchronized boolean isConnected() {
        return connected;
    }

    @Override
    public synchronized boolean isConnecting() {
        return connecting;
    }

    /**
     * Ignores which API is asked about: any counts as connected while the client is, whereas the
     * library answers only for APIs added to the client.
     */
    @Override
    public boolean hasConnectedApi(Api<?> api) {
        return isConnected();
    }

    @Override
    public ConnectionResult getConnectionResult(Api<?> api) {
        return new ConnectionResult(GooglePlayServicesUtil.isGooglePlayServicesAvailable(context));
    }

    /**
     * Throws instead of blocking until the connection is made and answering its result, as the
     * library does; the timed form below does the same.
     */
    @Override
    public ConnectionResult blockingConnect() {
        throw new UnsupportedOperationException("not called by the app");
    }

    @Override
    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        throw new UnsupportedOperationException("not called by the app");
    }

    @Override
    public PendingResult<Status> clearDefaultAccountAndReconnect() {
        throw new UnsupportedOperationException("not called by the app");
    }

    /**
     * Does nothing, where the library stops the automatic management of the client by the
     * activity.
     */
    @Override
    public void stopAutoManage(FragmentActivity activity) {
    }

    /**
     * Unlike the library, does not call onConnected at once when the client is already connected.
     */
    @Override
    public void registerConnectionCallbacks(ConnectionCallbacks listener) {
        callbacks.add(listener);
    }

    @Override
    public boolean isConnectionCallbacksRegistered(ConnectionCallbacks listener) {
        return callbacks.contains(listener);
    }

    @Override
    public void unregisterConnectionCallbacks(ConnectionCallbacks listener) {
        callbacks.remove(listener);
    }

    @Override
    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        failedListeners.add(listener);
    }

    @Override
    public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) {
        return failedListeners.contains(listener);
    }

    @Override
    public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        failedListeners.remove(listener);
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.println(prefix + "PlayServicesApiClient connected=" + isConnected());
    }
}
