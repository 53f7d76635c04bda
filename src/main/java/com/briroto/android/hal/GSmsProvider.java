/*
 * Declares a capability check that returns an int code, and a send that reports its outcome to a
 * GSmsListener.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * Sends text messages.
 */
public interface GSmsProvider extends GCommon
{
    public int canDeviceSendSms();
    public boolean sendSms(String address, String message, GSmsListener listener);
}
