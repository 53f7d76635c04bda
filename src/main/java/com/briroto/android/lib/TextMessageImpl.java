package com.briroto.android.lib;

/**
 * Text message (either sent or received).
 */
class TextMessageImpl implements GTextMessage
{
    /**
     * Constructor.
     * @param received true if received
     * @param time    time
     * @param address address
     * @param text text
     */
    public TextMessageImpl(boolean received, long time, String address, String text)
    {
        // Fields are set only here and there are no setters, so a message never changes after
        // construction. Values are kept as given, null included.
        this.received = received;
        this._time = time;
        this.address = address;
        this.text = text;
    }

    /**
     * Returns true if message was received, false if it is outgoing.
     * @return    true if received
     */
    @Override
    public boolean isReceived()
    {
        return received;
    }

    @Override
    public long getTime()
    {
        return this._time;
    }

    @Override
    public String getAddress()
    {
        return address;
    }

    @Override
    public String getText()
    {
        return text;
    }

////////////////////////////////////////////////////////////////////////////////
// Members
////////////////////////////////////////////////////////////////////////////////

    /**
     * Indicates received or sent.
     */
    private boolean received;

    /**
     * Time of the message.
     */
    private long _time;

    /**
     * Text message address.
     */
    private String address;

    /**
     * Text message text.
     */
    private String text;
}
