/*
 * Defines the callbacks the server sends to a client over Binder, with the stub a client extends
 * and the proxy the server uses. The server gets a MySpinServiceClient from the binder a client
 * passed to registerClient. Each proxy method writes an interface token and its arguments and
 * sends them one-way under a transaction code. onTransact on the client unpacks them in the same
 * order and calls the matching abstract method. No callback returns a value, and a nullable Bundle
 * or MotionEvent is preceded by an int flag, 1 for present and 0 for null.
 */
package com.bosch.myspin.serversdk.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.MotionEvent;

/**
 * Binder interface through which the server calls the client.
 */
public interface MySpinServiceClient extends IInterface {
    /** Called when the associated service is connected */
    public void onConnected() throws RemoteException;

    /** Update the client about active state */
    public void setForeground(boolean isForeground) throws RemoteException;

    /** Pass an update to the client */
    public void onDataReceived(Bundle data) throws RemoteException;

    /** Update the regions */
    public void updateRegions(int[] visX, int[] visY, int[] visW, int[] visH, int num) throws RemoteException;

    /** Update the display mode */
    public void setDisplayMode(int mode) throws RemoteException;
    
    /** Update the muting status */
    public void setMuted(boolean isMuted) throws RemoteException;

    /** Called when the session has ended */
    public void onSessionEnd() throws RemoteException;

    /** Called when the Server shuts down */
    public void onShutdown() throws RemoteException;
    
    /** Pass a MotionEvent to the client */
    public void onMotionEvent(MotionEvent motionEvent) throws RemoteException;

    /**
     * Client-side base class: a client subclasses it, implements the callbacks and passes the
     * instance to registerClient, which carries its binder to the server.
     */
    abstract class MySpinServiceClientStub extends Binder implements MySpinServiceClient {
        /**
         * Token each proxy call writes first and enforceInterface checks on receipt; a mismatch
         * throws SecurityException instead of reaching the callback.
         */
        private static final String DESCRIPTOR = "com.bosch.myspin.serversdk.service.IMySpinServiceClient";
        /**
         * Proxy and stub share codes 1 to 9. setDisplayMode and setMuted use 7 and 8 although they
         * are declared before onSessionEnd, so these values, not the declaration order, define the
         * wire protocol.
         */
        private static final int TRANSACTION_ON_CONNECTED = 1;
        private static final int TRANSACTION_SET_FOREGROUND = 2;
        private static final int TRANSACTION_DATA_RECEIVED = 3;
        private static final int TRANSACTION_UPDATE_REGIONS = 4;
        private static final int TRANSACTION_ON_SESSION_END = 5;
        private static final int TRANSACTION_ON_SHUTDOWN = 6;
        private static final int TRANSACTION_SET_DISPLAY_MODE = 7;
        private static final int TRANSACTION_SET_MUTED = 8;
        private static final int TRANSACTION_ON_MOTION_EVENT = 9;

        /**
         * Registering this object under DESCRIPTOR lets queryLocalInterface on the same binder
         * return it, so asInterface hands back the stub itself inside one process and calls skip
         * marshalling.
         */
        public MySpinServiceClientStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null, a local binder gives its registered MySpinServiceClient, and
         * any other binder is wrapped in a new proxy.
         */
        public static MySpinServiceClient asInterface(IBinder binderObject) {
            if (binderObject == null) {
                return null;
            }

            IInterface localInterface = binderObject.queryLocalInterface(DESCRIPTOR);
            if ( (localInterface != null) && (localInterface instanceof MySpinServiceClient)) {
                return (MySpinServiceClient) localInterface;
            }
            return new MySpinServiceClientProxy(binderObject);
        }

        /**
         * The stub is itself the Binder, so writeStrongBinder(client.asBinder()) in the server's
         * registerClient proxy sends this object.
         */
        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case must read values in the order the matching proxy method wrote them; the
         * callback cases write nothing to reply, since every proxy call is one-way.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_ON_CONNECTED: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onConnected();
                    return true;
                }

                case TRANSACTION_SET_FOREGROUND: {
                    data.enforceInterface(DESCRIPTOR);
                    // Booleans cross as ints, so any nonzero value reads as true; the proxy writes
                    // 1 or 0.
                    boolean active = 0 != data.readInt();
                    this.setForeground(active);
                    return true;
                }

                case TRANSACTION_DATA_RECEIVED: {
                    data.enforceInterface(DESCRIPTOR);
                    // The leading int decides between decoding a Bundle and passing null,
                    // mirroring the marker written in onDataReceived.
                    Bundle bundle = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null;
                    this.onDataReceived(bundle);
                    return true;
                }

                case TRANSACTION_UPDATE_REGIONS: {
                    data.enforceInterface(DESCRIPTOR);
                    // The four arrays are read in the order x, y, width, height, and the count
                    // follows them; a null array written by the proxy comes back as null from
                    // createIntArray.
                    int[] visX = data.createIntArray();
                    int[] visY = data.createIntArray();
                    int[] visW = data.createIntArray();
                    int[] visH = data.createIntArray();
                    // The count travels as its own int and is passed on exactly as written, apart
                    // from the array lengths.
                    int num = data.readInt();
                    this.updateRegions(visX, visY, visW, visH, num);
                    return true;
                }

                case TRANSACTION_ON_SESSION_END: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onSessionEnd();
                    return true;
                }

                case TRANSACTION_ON_SHUTDOWN: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onShutdown();
                    return true;
                }
                
                case TRANSACTION_SET_DISPLAY_MODE: {
                    data.enforceInterface(DESCRIPTOR);
                    int mode = data.readInt();
                    this.setDisplayMode(mode);
                    return true;
                }

                case TRANSACTION_SET_MUTED: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean isMuted = 0 != data.readInt();
                    this.setMuted(isMuted);
                    return true;
                }
                
                case TRANSACTION_ON_MOTION_EVENT: {
                    data.enforceInterface(DESCRIPTOR);
                    // Same presence marker as for the Bundle: a 0 delivers null to onMotionEvent.
                    MotionEvent event = data.readInt()!= 0? MotionEvent.CREATOR.createFromParcel(data) : null;
                    this.onMotionEvent(event);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        static class MySpinServiceClientProxy implements MySpinServiceClient {
            private IBinder remote;

            MySpinServiceClientProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onConnected() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    // Carries only the interface token, since the transaction code alone
                    // identifies the event.
                    remote.transact(TRANSACTION_ON_CONNECTED, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void setForeground(boolean isForeground) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Encoded as 1 or 0 to match the nonzero test in onTransact.
                    data.writeInt(isForeground?1:0);

                    remote.transact(TRANSACTION_SET_FOREGROUND, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onDataReceived(Bundle data) throws RemoteException {
                Parcel dataParcel = Parcel.obtain();
                try {
                    dataParcel.writeInterfaceToken(DESCRIPTOR);
                    // Writes the presence marker before the Bundle; flags 0 requests no
                    // return-value handling.
                    if (data!=null) {
                        dataParcel.writeInt(1);
                        data.writeToParcel(dataParcel, 0);
                    } else {
                        dataParcel.writeInt(0);
                    }
                    remote.transact(TRANSACTION_DATA_RECEIVED, dataParcel, null, FLAG_ONEWAY);
                } finally {
                    // Recycled in finally so the pooled Parcel is released even if transact throws
                    // a RemoteException.
                    dataParcel.recycle();
                }
            }

            @Override
            public void updateRegions(int[] visX, int[] visY, int[] visW, int[] visH, int num)
                throws RemoteException {
                Parcel dataParcel = Parcel.obtain();
                try {
                    dataParcel.writeInterfaceToken(DESCRIPTOR);
                    // Write order must stay x, y, width, height, then count, because the stub
                    // reads by position.
                    dataParcel.writeIntArray(visX);
                    dataParcel.writeIntArray(visY);
                    dataParcel.writeIntArray(visW);
                    dataParcel.writeIntArray(visH);
                    dataParcel.writeInt(num);

                    remote.transact(TRANSACTION_UPDATE_REGIONS, dataParcel, null, FLAG_ONEWAY);
                } finally {
                    dataParcel.recycle();
                }
            }

            @Override
            public void setDisplayMode(int mode) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(mode);

                    remote.transact(TRANSACTION_SET_DISPLAY_MODE, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void setMuted(boolean isMuted) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(isMuted?1:0);

                    remote.transact(TRANSACTION_SET_MUTED, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onSessionEnd() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    remote.transact(TRANSACTION_ON_SESSION_END, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onShutdown() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    remote.transact(TRANSACTION_ON_SHUTDOWN, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public void onMotionEvent(MotionEvent motionEvent) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Without the marker the stub could not tell a null event from an encoded one.
                    if (motionEvent!=null) {
                        data.writeInt(1);
                        motionEvent.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // One-way like every other callback, so this call returns without waiting for
                    // the client to handle the event.
                    remote.transact(TRANSACTION_ON_MOTION_EVENT, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
