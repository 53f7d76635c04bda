/*
 * Holds per-connection state for the RPC layer: an id string, a numeric channel id, the protocol
 * object used to call methods, and the brand recorded during session setup. Setters store values
 * without checks, so any field may be null or zero until set.
 */
package com.briroto.android.rpc;

/* package */ class ConnectionImpl implements GConnection
{
    public ConnectionImpl()
    {
        // With this constructor the id, protocol and brand start as null and the channel as 0.
        this.channelId = 0;
    }

    public ConnectionImpl(String connectionId, long channelId)
    {
        this.id = connectionId;
        this.channelId = channelId;
    }

    @Override
    public void setId(String connectionId)
    {
        id = connectionId;
    }

    @Override
    public String getId()
    {
        return id;
    }

    @Override
    public void setChannelId(long channelId)
    {
        this.channelId = channelId;
    }

    @Override
    public long getChannelId()
    {
        return this.channelId;
    }

    @Override
    public void setProtocol(GRpcProtocol protocol)
    {
        this.protocol = protocol;
    }

    @Override
    public GRpcProtocol getProtocol()
    {
        return protocol;
    }

    @Override
    public void setBrand(String brand)
    {
        this.brand = brand;
    }

    @Override
    public String getBrand()
    {
        return this.brand;
    }

    private String          id;
    private long            channelId;
    private GRpcProtocol    protocol;
    private String          brand;
}
