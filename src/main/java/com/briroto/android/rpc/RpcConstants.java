/*
 * Holds shared RPC values: protocol version strings with their numeric forms, default time spans
 * in milliseconds, cache sizing, error code strings and IPC message kinds.
 */
package com.briroto.android.rpc;

import com.briroto.android.hal.Helpers;

public class RpcConstants {
    public static String PROVIDER_PROTOCOL_VERSION_STRING() {
        return Helpers.staticString("1.4");
    }

    /**
     * Parses the string form instead of repeating the number, so editing the version string alone
     * updates both forms.
     */
    public static double PROVIDER_PROTOCOL_VERSION_DOUBLE() {
        return Helpers.toDouble(PROVIDER_PROTOCOL_VERSION_STRING());
    }

    public static String CONSUMER_PROTOCOL_VERSION_STRING() {
        return Helpers.staticString("1.4");
    }

    public static double CONSUMER_PROTOCOL_VERSION_DOUBLE() {
        return Helpers.toDouble(CONSUMER_PROTOCOL_VERSION_STRING());
    }

    public static final int MS_PER_MIN = 60000;
    public static final int MS_PER_HOUR = 3600000;
    public static final int MS_PER_DAY = 86400000;

    /**
     * Each default duration of 1800000 ms is 30 minutes, that is 30 × MS_PER_MIN.
     */
    public final static int SOCIAL_DEFAULT_DURATION = 1800000;
    public final static int RECENTS_DEFAULT_DURATION = 1800000;
    /**
     * Two days is 172800000 ms, still inside int range, whose maximum is about 2147 million.
     */
    public final static int LOOKBACK_RECENT_TICKETS = MS_PER_DAY * 2;
    public final static int PHONE_FAV_DEFAULT_DURATION = 1800000;
    public final static int SMS_REQUEST_DEFAULT_DURATION = 1800000;
    public final static int CALL_LOG_DEFAULT_DURATION = 1800000;
    public final static int LOOKBACK_CALL_LOG = MS_PER_DAY;
    public final static int CALENDAR_EVENT_DEFAULT_DURATION = 1800000;
    public final static int LOOKAHEAD_CALENDAR_EVENTS = MS_PER_DAY;
    /**
     * 5 × 60000 gives 300000 ms.
     */
    public final static int MINIMUM_DURATION = 5 * MS_PER_MIN;

    /**
     * Keys for caching images against user or ticket ids
     */
    public final static int KEY_USER_SNAPSHOT_IMAGE = 983041;
    public final static int KEY_FAVORITE_IMAGE = 983041;

    public static final int CONSUMER_CACHE_MAXIMUM_CAPACITY = 24;
    /**
     * Multiplying before dividing keeps the integer math exact here: 24 × 4 = 96, then 96 / 3 =
     * 32.
     */
    public static final int CONSUMER_CACHE_CLEANUP_THRESHOLD = CONSUMER_CACHE_MAXIMUM_CAPACITY * 4 / 3;

    public static String INVALID_ARGUMENTS() {
        return Helpers.staticString("invalid_arguments");
    }

    public static String INVALID_VERSION() {
        return Helpers.staticString("invalid_version");
    }

    public static String VERSION_NOT_SUPPORTED() {
        return Helpers.staticString("version_not_supported");
    }

    // SMS parser constants
    public static String SMS_PARSER_USER_ID() {
        return Helpers.staticString("XXXX-XXXX-XXXX");
    }
    public static String SMS_PARSER_REQUEST_CODE() {
        return Helpers.staticString("XXX-XXX");
    }

    // IPC service constants
    public static final int IPC_REGISTER_CLIENT = 1;
    /**
     * Register, unregister and RPC message kinds use the distinct values 1, 2 and 3, so one
     * integer field can tell them apart.
     */
    public static final int IPC_UNREGISTER_CLIENT = 2;
    // Message types
    public static final int RPC_MESSAGE = 3;


}
