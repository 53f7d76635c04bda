/*
 * Defines event identifiers for RPC listeners: three listener types for connection, consumer and
 * provider, and under each a set of single-bit flags for the events it reports. Because each flag
 * is one bit, several can be ORed into one mask and tested with AND, as ImageLoader does with
 * image events. Flag values repeat across listener types, so a mask has meaning only together with
 * its listener type.
 */
package com.briroto.android.rpc;

public class RpcEvents {
    public static final int LISTENER_CONNECTION = 0x01;
    public static final int CONNECTION_ESTABLISHED = 0x01;
    public static final int CONNECTION_INTERRUPTED = 0x02;
    public static final int PEER_UNAVAILABLE = 0x04;

    public static final int LISTENER_CONSUMER = 0x02;
    /**
     * Consumer flags run from bit 0 up to bit 21, 0x200000, well inside an int; a mask of 0x0003
     * means calendar events and call log together.
     */
    public static final int CONSUMER_MESSAGE_CALENDAR_EVENTS = 0x0001;
    public static final int CONSUMER_MESSAGE_CALL_LOG = 0x0002;
    public static final int CONSUMER_MESSAGE_PHONE_FAVORITES = 0x0004;
    public static final int CONSUMER_MESSAGE_FAVORITES = 0x0008;
    public static final int CONSUMER_MESSAGE_SOCIAL_TOKENS = 0x0010;
    public static final int CONSUMER_MESSAGE_INVITE_AVATAR = 0x0020;
    public static final int CONSUMER_MESSAGE_DESTINATIONS = 0x0040;
    public static final int CONSUMER_MESSAGE_SELF_USER = 0x0080;
    public static final int CONSUMER_MESSAGE_NOTIFICATIONS = 0x0100;
    public static final int CONSUMER_MESSAGE_SYSTEM_HEALTH = 0x0200;
    public static final int CONSUMER_MESSAGE_SHARING = 0x0400;
    public static final int CONSUMER_MESSAGE_RECENTS_LIST = 0x0800;
    public static final int CONSUMER_MESSAGE_RECENT_TICKET = 0x1000;
    public static final int CONSUMER_MESSAGE_TICKET_INVITE = 0x2000;
    public static final int CONSUMER_MESSAGE_REQUEST_INVITE = 0x4000;
    public static final int CONSUMER_DISMISS_NOTIFICATION = 0x8000;
    public static final int CONSUMER_MESSAGE_USERS = 0x10000;
    public static final int CONSUMER_MESSAGE_USER_SNAPSHOT = 0x20000;

    public static final int CONSUMER_MESSAGE_USER_AVATAR = 0x40000;
    public static final int CONSUMER_MESSAGE_LOCATION_UPDATE = 0x80000;
    public static final int CONSUMER_ERROR_PROVIDER_TOO_OLD = 0x100000;
    public static final int CONSUMER_MESSAGE_ERROR_RESPONSE = 0x200000;

    public final static int LISTENER_PROVIDER = 0x03;
    /**
     * Provider flags are single bits but not contiguous, so a new one must take a bit that none of
     * these use.
     */
    public final static int PROVIDER_MESSAGE_REQUEST_RESPONSE = 0x0001;
    public final static int PROVIDER_MESSAGE_TICKET_RESPONSE = 0x0002;
    public final static int PROVIDER_MESSAGE_GET_NOTIFICATIONS = 0x0004;
    public final static int PROVIDER_MESSAGE_GET_INVITE_AVATAR = 0x0010;
    public final static int PROVIDER_MESSAGE_GET_FAVORITES_AVATARS = 0x0020;
    public final static int PROVIDER_MESSAGE_GET_SOCIAL_TOKENS = 0x0100;
    public final static int PROVIDER_MESSAGE_CONSUMER_LOCATION_DATA = 0x1000;
}
