package com.briroto.android.rpc;

import com.briroto.android.core.GCommon;

/**
 * The GConnection interface defines an RPC connection.  Customers of this
 * API should not need to worry about an GConnection object unless their RPC
 * protocol supports multiple simultaneous connections.  If so, the caller
 * can use GConnection to determine which connection has been used.
 */
public interface GConnection extends GCommon {
    /**
     * Returns the channel identifier for the underlying connection
     *
     * @return Channel identifier representing an atomic component of a connection
     */
    long getChannelId();

    /**
     * Sets the channel identifier
     *
     * @param channelId Channel identifier representing an atomic component of a connection
     */
    void setChannelId(long channelId);

    /**
     * Returns the id (as a string) of the underlying connection
     *
     * @return Id (as a string) of the connection
     */
    String getId();

    /**
     * Sets the id (as a string) of the underlying connection
     *
     * @param connId Id (as a string) of the connection
     */
    void setId(String connId);

    /**
     * Returns the string value of the remote peer's brand
     *
     * @return The string value of the remote peer's brand
     */
    String getBrand();

    /**
     * Sets the brand of the remote peer
     *
     * @param brand Brand of the remote peer
     */
    void setBrand(String brand);

    /**
     * Gets the protocol object associated with this connection
     *
     * @return Protocol object
     */
    GRpcProtocol getProtocol();

    /**
     * Sets the protocol object associated with this connection
     *
     * @param protocol Protocol object
     */
    void setProtocol(GRpcProtocol protocol);
}
