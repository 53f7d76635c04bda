/*
 * Declares the socket lifecycle: open with a host, a port given as text and a secure flag, then
 * write bytes, then close.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * Client socket that reports its events to a GSocketListener.
 */
public interface GSocket extends GCommon
{
    public void open(String host, String port, boolean secure, GSocketListener listener);
    public void close();
    public void write(byte[] data);
}
