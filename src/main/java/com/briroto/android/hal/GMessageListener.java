/*
 * Declares callbacks for a message watcher: one when the newest stored message is found, and one
 * per received message with its read state, time, code and url.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * Told about text messages found on the device.
 */
public interface GMessageListener extends GCommon
{
    public void lastMessageFound(GCommon context, long timestamp);
    public void messageReceived(boolean isRead, long timestamp, String code, String url);
}
