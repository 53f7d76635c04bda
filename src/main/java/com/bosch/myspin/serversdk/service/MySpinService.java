/*
 * Defines the calls a client makes on the server over Binder, plus the stub the server extends and
 * the proxy a client uses. A client turns a raw IBinder into a MySpinService through asInterface.
 * Each proxy method then packs its arguments into a Parcel under a transaction code, and
 * onTransact on the server unpacks them in the same order and calls the matching abstract method.
 * registerClient and setWindowSize are sent one-way with no reply, while isActive, getInfo and
 * getConfig wait for a reply holding an exception header followed by the result.
 */
package com.bosch.myspin.serversdk.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the server service.
 */
public interface MySpinService extends IInterface {
    /**
     * Subscribe to updates.
     *
     * @param client for communication from server to client
     * @param pid being the client's process id
     * @param packageName being the current client name
     * @param activityName being the current client's main activity
     * @param versionCode being the current client's version code
     */
    public void registerClient(MySpinServiceClient client, int pid,
        String packageName, String activityName, int versionCode) throws RemoteException;

    /**
     * Update the Window Size.
     * @param width new width to be set
     * @param height new height to be set
     */
    public void setWindowSize(int width, int height) throws RemoteException;

    /**
     * Check if the client is active.
     */
    public boolean isActive() throws RemoteException;

    /**
     * Get information from the server.
     * @return {@link android.os.Bundle} containing the information
     */
    public Bundle getInfo() throws RemoteException;

    /**
     * Get the current config of the server.
     * @return {@link android.os.Bundle} containing the information
     */
    public Bundle getConfig() throws RemoteException;

    /**
     * Server-side base class: a service subclasses it, implements the interface methods and hands
     * the instance out as its IBinder, and onTransact decodes every incoming call.
     */
    abstract class MySpinServiceStub extends Binder implements MySpinService {
        /**
         * Interface token that each proxy call writes first and enforceInterface checks on
         * receipt; both ends must hold the same string or the call is rejected with a
         * SecurityException.
         */
        private static final String DESCRIPTOR = "com.bosch.myspin.serversdk.service.IMySpinService";
        /**
         * Proxy and stub share these codes, so a changed value changes both sides; their numbering
         * does not follow the order of the interface methods, and only the numbers matter on the
         * wire.
         */
        private static final int TRANSACTION_SET_WINDOW_SIZE = 1;
        private static final int TRANSACTION_REGISTER_CLIENT = 2;
        private static final int TRANSACTION_GET_INFO = 3;
        private static final int TRANSACTION_IS_ACTIVE = 4;
        private static final int TRANSACTION_GET_CONFIG = 5;

        /**
         * Returns null for a null binder, the in-process object when one is registered under
         * DESCRIPTOR, and otherwise a new proxy that forwards each call through transact.
         */
        public static MySpinService asInterface(IBinder binderObject) {
            if (binderObject == null) {
                return null;
            }

            IInterface localInterface = binderObject.queryLocalInterface(DESCRIPTOR);
            if ( (localInterface != null) && (localInterface instanceof MySpinService)) {
                return (MySpinService) localInterface;
            }
            return new MySpinServiceProxy(binderObject);
        }

        /**
         * Each case reads fields in exactly the order the matching proxy method wrote them;
         * reading out of order would misread the Parcel's contents.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                case TRANSACTION_REGISTER_CLIENT: {
                    data.enforceInterface(DESCRIPTOR);
                    // A null client, sent by the proxy as a null binder, arrives here as null
                    // because asInterface returns null for null input.
                    MySpinServiceClient client = MySpinServiceClient.MySpinServiceClientStub.asInterface(data.readStrongBinder());
                    int processID = data.readInt();
                    String packageName = data.readString();
                    String activityName = data.readString();
                    int versionCode = data.readInt();
                    this.registerClient(client, processID, packageName, activityName, versionCode);
                    return true;
                }

                case TRANSACTION_SET_WINDOW_SIZE: {
                    data.enforceInterface(DESCRIPTOR);
                    int newWidth = data.readInt();
                    int newHeight = data.readInt();
                    this.setWindowSize(newWidth, newHeight);
                    return true;
                }

                case TRANSACTION_GET_INFO: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle result = this.getInfo();
                    // The exception header must come before the result, because the proxy calls
                    // readException before it reads the marker.
                    reply.writeNoException();
                    // A leading int marks presence: 1 followed by the Bundle, or 0 alone for null,
                    // so the proxy can return null rather than an empty Bundle.
                    if (result!=null) {
                        reply.writeInt(1);
                        // Flags value 1 equals Parcelable.PARCELABLE_WRITE_RETURN_VALUE, marking
                        // the Bundle as a return value.
                        result.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_IS_ACTIVE: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = this.isActive();
                    reply.writeNoException();
                    // The boolean travels as int 1 or 0, and the proxy treats any nonzero value as
                    // true.
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_GET_CONFIG: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle result = this.getConfig();
                    reply.writeNoException();
                    if (result!=null) {
                        reply.writeInt(1);
                        result.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        static class MySpinServiceProxy implements MySpinService {
            private IBinder remote;

            MySpinServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void registerClient(MySpinServiceClient client, int pid, String packageName, String activityName, int versionCode) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The client's own binder travels with the call so the server can call back
                    // through MySpinServiceClient.
                    data.writeStrongBinder(client != null ? client.asBinder() : null);
                    data.writeInt(pid);
                    data.writeString(packageName);
                    data.writeString(activityName);
                    data.writeInt(versionCode);

                    // FLAG_ONEWAY makes transact return without waiting for the server, so no
                    // reply Parcel is needed and exceptions thrown on the server do not reach this
                    // caller.
                    remote.transact(TRANSACTION_REGISTER_CLIENT, data, null, FLAG_ONEWAY);
                } finally {
                    // Recycling in finally returns the Parcel to the pool even when transact
                    // throws.
                    data.recycle();
                }
            }

            @Override
            public void setWindowSize(int newWidth, int newHeight) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(newWidth);
                    data.writeInt(newHeight);

                    remote.transact(TRANSACTION_SET_WINDOW_SIZE, data, null, FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }

            @Override
            public boolean isActive() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    remote.transact(TRANSACTION_IS_ACTIVE, data, reply, 0);
                    // Rethrows an exception the server recorded in the reply; on success it
                    // consumes the header from writeNoException so the next read lands on the
                    // result.
                    reply.readException();

                    return reply.readInt()!=0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Bundle getInfo() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    remote.transact(TRANSACTION_GET_INFO, data, reply, 0);
                    reply.readException();
                    Bundle result;
                    // Reads the presence marker the stub wrote; 0 yields null without reading
                    // further.
                    if (0 != reply.readInt()) {
                        result = Bundle.CREATOR.createFromParcel(reply);
                    } else {
                        result = null;
                    }

                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            /**
             * Same wire layout as getInfo; only the transaction code differs.
             */
            @Override
            public Bundle getConfig() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);

                    remote.transact(TRANSACTION_GET_CONFIG, data, reply, 0);
                    reply.readException();
                    Bundle result;
                    if (0 != reply.readInt()) {
                        result = Bundle.CREATOR.createFromParcel(reply);
                    } else {
                        result = null;
                    }

                    return result;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
