package com.briroto.android.rpc;

import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GArray;
import com.briroto.android.lib.GMemoryCache;

/**
 * The GRpcComponent interface defines an RPC provider or consumer
 * component.  An RPC component can have zero or more connections associated
 * with it and possess the means to invoke methods on peer components.
 * <p>
 * The lifecycle of an RPC component should be <b>connected(GConnection)</b>,
 * <b>dataReceived(GConnection, String)</b>, then <b>disconnected(GConnection)</b>.
 * <p>
 * To allow methods on peer components to be invoked the corresponding
 * <i>invoke</i> method on the component is used.  When this is
 * done the connection will be used to construct and send a data object to
 * the peer.  On the peer the end result is seen as a method with that name
 * being called on the component.
 * <p>
 * The <b>peerUnavailable</b> method is used to notify the component that a peer
 * is not currently available to handle RPCs.
 * <p>
 * The <b>attachGateway</b> method is used to attach a gateway through which
 * the data messages can be sent.
 */
public interface GRpcComponent extends GEventSink {
    /**
     * Informs component to start
     *
     * @param briroto Running instance of Briroto SDK
     */
    void start(GBriroto briroto);

    /**
     * Informs component to stop
     */
    void stop();

    /**
     * Returns the the connection specified by the id (as a string)
     *
     * @param connectionId Id (as a string) of the connection to return
     * @return The GConnection specified by the id (as a string)
     */
    GConnection getConnection(String connectionId);

    /**
     * Used to add a message gateway once it has been determined to be available
     *
     * @param gateway Message gateway to add
     */
    void attachGateway(GMessageGateway gateway);

    /**
     * Notification that connection has been established
     *
     * @param connection Connection that has been established
     */
    void connected(GConnection connection);

    /**
     * Notification that data has been received on the specified connection
     *
     * @param connection Connection on which to receive the data
     * @param data       Data that has been received on the connection
     */
    void dataReceived(GConnection connection, String data);

    /**
     * Notification that connection has been disconnected
     *
     * @param connection Connection that has been disconnected
     */
    void disconnected(GConnection connection);

    /**
     * Notification that peer is not available
     */
    void peerUnavailable();

    /**
     * Returns the object cache associated with the specified connection
     *
     * @param connection Connection whose object cache should be returned
     * @return The object cache of the specified connection
     */
    GMemoryCache getObjectCache(GConnection connection);

    /**
     * Sends a method for invocation with the specified method and parameters on the associated connection
     *
     * @param connection Connection on which the invocation should occur
     * @param method     Method to invoke
     * @param inParams   Parameters to associate with the invocation
     */
    void invoke(GConnection connection, String method, GArray<Object> inParams);

    /**
     * Sends a method for invocation with the specified method and parameters on the associated connection
     *
     * @param method   Method to invoke
     * @param inParams Parameters to associate with the invocation
     */
    void invoke(String method, GArray<Object> inParams);
}
