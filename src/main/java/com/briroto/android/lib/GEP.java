/*
 * Listener IDs together with the event codes that each listener delivers. Listener IDs sit at
 * 0x10002 and above, while event codes are small values scoped to their listener.
 */
package com.briroto.android.lib;

public class GEP
{
    /**
     * Platform event codes are single bits from 0x1 to 0x8000, so several can be tested in one int
     * with &.
     */
    public static final int LISTENER_PLATFORM = 0x10002;

    public static final int PLATFORM_URL_INVITES = 0x1;
    public static final int PLATFORM_URL_TICKET = 0x2;
    public static final int PLATFORM_URL_SCREEN = 0x4;
    public static final int PLATFORM_URL_GROUPS = 0x8;
    public static final int PLATFORM_NOTIFICATION = 0x10;
    public static final int PLATFORM_STANDALONE_USER_ADDED = 0x20;
    public static final int PLATFORM_STANDALONE_USER_REMOVED = 0x40;
    public static final int PLATFORM_LOGGING_ENABLED = 0x80;
    public static final int PLATFORM_LOGGING_DISABLED = 0x100;
    public static final int PLATFORM_DEVICE_REGISTERED = 0x200;
    public static final int PLATFORM_DEVICE_UNREGISTERED = 0x400;
    public static final int PLATFORM_USER_MESSAGE = 0x1000;
    public static final int PLATFORM_SHARING = 0x2000;
    public static final int PLATFORM_NOT_SHARING = 0x4000;
    public static final int PLATFORM_WRONG_SERVER = 0x8000;

    public static final int LISTENER_PERSONS = 0x10003;

    /**
     * Codes for the other listeners restart at 1. SEARCH_COMPLETED, CALENDAR_CHANGED,
     * MESSAGES_RECEIVED and RPC_FAVORITES_READY all equal 1, so a code has no meaning without its
     * listener ID.
     */
    public static final int SEARCH_COMPLETED = 1;

    public static final int LISTENER_CALENDAR = 0x10004;

    public static final int CALENDAR_CHANGED = 1;

    public static final int LISTENER_PUSH = 0x10006;

    /**
     * Push codes are bits 0x1 through 0x40; for example, PUSH_INVITE | PUSH_REFRESH = 0x11.
     */
    public static final int PUSH_INVITE = 0x1;
    public static final int PUSH_GROUP = 0x2;
    public static final int PUSH_VIEWER = 0x4;
    public static final int PUSH_DATA_VALUE = 0x8;
    public static final int PUSH_REFRESH = 0x10;
    public static final int PUSH_ECHO = 0x20;
    public static final int PUSH_SYNC = 0x40;

    public static final int LISTENER_MESSAGES = 0x10007;

    public static final int MESSAGES_RECEIVED = 1;

    public static final int LISTENER_RPC = 0x10008;

    public static final int RPC_FAVORITES_READY = 1;
    /**
     * RPC codes are sequential (1, 2) and are not bits.
     */
    public static final int RPC_INVITE_READY = 2;
}
