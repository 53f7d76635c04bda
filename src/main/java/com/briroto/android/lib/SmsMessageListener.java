package com.briroto.android.lib;

import com.briroto.android.api.GEventSink;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.GCommon;
import com.briroto.android.hal.GMessageListener;
import com.briroto.android.hal.Helpers;

/**
 * Receives scraped SMS links, records how far scanning got and opens each received link.
 */
class SmsMessageListener implements GMessageListener
{
    public SmsMessageListener(MessageCenterImpl messageCenter, GBrirotoPrivate briroto, GEventSink eventSink)
    {
        _messageCenter = messageCenter;
        _briroto = briroto;
        _eventSink = eventSink;
    }

    /**
     * Callback used when the last message has been found.
     */
    public void lastMessageFound(GCommon context, long timestamp)
    {
        // Update last recorded timestamp
        GConfigPrivate config = (GConfigPrivate) _briroto.getConfig();
        long lastTimestamp = config.getContents().getLong(Helpers.staticString("g.smsTs"));
        // The stored timestamp only moves forward, and the config is only saved when it changes.
        if (timestamp > lastTimestamp) {
            config.getContents().put(Helpers.staticString("g.smsTs"), timestamp);
            config.save();
        }
    }

    /**
     * Callback used when a new message is received.
     */
    public void messageReceived(boolean isRead, long timestamp, String code, String url)
    {
        // Do nothing if Briroto is not active
        if (!_briroto.isStarted()) {
            // Messages arriving while Briroto is not started are dropped without an event.
            return;
        }

        // Create a new message object
        TextMessageImpl message = new TextMessageImpl(isRead, timestamp, code, url);

        // Notify others that a new message has been received
        _eventSink.eventsOccurred(_briroto, 65543, 1, message);

        // Automatically load invitation by creating a temporary private invite item
        GInvitePrivate invite = (GInvitePrivate) BrirotoFactory.createInvite(0, null, code);
        // When no invite can be created, openUrl is still called, with a null invite.
        if (invite != null) {
            invite.setLastViewTime(timestamp);
        }
        _briroto.openUrl(url, 1, invite);
    }

    final MessageCenterImpl _messageCenter;
    private GBrirotoPrivate _briroto;
    private GEventSink _eventSink;
}
