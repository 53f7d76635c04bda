/*
 * Declares a text message with an address, text, a long time and a received flag.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

/**
 * A text message (SMS) sent or received.
 */
public interface GTextMessage extends GCommon
{
    String getAddress();
    String getText();
    long getTime();
    boolean isReceived();
}
