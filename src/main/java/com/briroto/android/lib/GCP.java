/*
 * Library-private constants layered on the public GC class: integer codes for ticket state, build
 * status, encoding hints, cache levels, account sections, contacts, social authentication,
 * sorting, server modes, authentication and method argument types, long context keys, and short
 * source tags. Some groups use single-bit values, so they combine with |; others count up and are
 * compared with ==.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GC;
import com.briroto.android.hal.Helpers;

/**
 *  Constants private to the library.
 */
public class GCP extends GC
{
    /**
     *  Ticket's tag to indicate that ticket should expire on arrival
     *  pin, even it is global arrival
     */
    public static final int EXPIRE_ON_ARRIVAL_GLOBAL = 0x03;

    /**
     *  Ticket access states
     */
    public static final int TICKET_STATE_PRE_VALID = 8;

    /**
     *  Possible build status modes
     */
    public static final int BUILD_STATUS_NONE = 0;
    public static final int BUILD_STATUS_DEV = 1;
    /**
     * Build statuses DEV through RC rise from 1 to 4.
     */
    public static final int BUILD_STATUS_ALPHA = 2;
    public static final int BUILD_STATUS_BETA = 3;
    public static final int BUILD_STATUS_RC = 4;
    public static final int BUILD_STATUS_RELEASE = 0;

    /**
     *  Encoding hints for tickets serialization
     */
    public static final int ENCODING_DEFAULT = 0;
    /**
     * The two hints sit in separate bits above ENCODING_DEFAULT (0), so one int can hold both (1 |
     * 2 = 3).
     */
    public static final int ENCODING_KEEP_TICKETS = 1;
    public static final int ENCODING_KEEP_TRACK = 2;

    /**
     *  Caching levels for the image cache
     */
    public static final int CACHE_NONE = 0;
    /**
     * Memory and disk are separate bits, and CACHE_ALL is 1 | 2 = 3, so either tier can be tested
     * with &. CACHE_NONE (0) has neither bit set.
     */
    public static final int CACHE_MEMORY = 1;
    public static final int CACHE_DISK = 2;
    public static final int CACHE_ALL = (CACHE_MEMORY | CACHE_DISK);

    /**
     * Account sections are powers of two (1, 2, 4), so a set such as ACCOUNT_PROFILE |
     * LINKED_ACCOUNTS = 5 fits in one int.
     */
    public static final int ACCOUNT_PROFILE = 1;
    public static final int ACCOUNT_HISTORY = 2;
    public static final int LINKED_ACCOUNTS = 4;

    /**
     *  Contact types
     */
    public static final int CONTACT_UNKNOWN = 0;
    /**
     * Contact types are distinct bits, and CONTACT_UNKNOWN is 0, so it passes no bit test.
     */
    public static final int CONTACT_PHONE = 1;
    public static final int CONTACT_EMAIL = 2;
    public static final int CONTACT_POSTAL = 4;
    public static final int CONTACT_FACEBOOK = 8;

    /**
     *  Contact search filters
     */
    public static final int CONTACTS_SEARCH_PHONE = 1;
    public static final int CONTACTS_SEARCH_EMAIL = 2;
    public static final int CONTACTS_SEARCH_POSTAL = 4;
    /**
     * CONTACTS_SEARCH_PLACE is an alias for the postal filter with value 4, so the two cannot be
     * told apart.
     */
    public static final int CONTACTS_SEARCH_PLACE = CONTACTS_SEARCH_POSTAL;
    public static final int CONTACTS_SEARCH_FACEBOOK = 8;
    /**
     * The invite filter is 1 | 2 | 8 = 11: phone, email and Facebook, without postal bit 4.
     */
    public static final int CONTACTS_SEARCH_INVITE = (CONTACTS_SEARCH_PHONE | CONTACTS_SEARCH_EMAIL | CONTACTS_SEARCH_FACEBOOK);

    /**
     *  Social authentication status
     */
    public static final int SOCIAL_UNKNOWN_INVITE = 0;
    public static final int SOCIAL_AUTHENTICATED = 1;
    public static final int SOCIAL_NOT_AUTHENTICATED = 2;

    /**
     *  Persons list sorting
     */
    public static final int PERSON_SORT_BY_LAST_NAME = 0;
    public static final int PERSON_SORT_BY_FIRST_NAME = 1;
    public static final int PERSON_SORT_BY_FULL_NAME = 2;

    /**
     *  Server mode
     */
    public static final int SERVER_MODE_PRODUCTION = 1;
    /**
     * Server modes start at 1, so a value of 0 matches none of them.
     */
    public static final int SERVER_MODE_SANDBOX = 2;
    public static final int SERVER_MODE_DEVELOPMENT = 3;
    public static final int SERVER_MODE_CUSTOM = 4;

    // Authentication states
    public static final int AUTH_NOT_LOGGED_IN = 1;
    /**
     * Authentication states also start at 1, and 0 is not a named state.
     */
    public static final int AUTH_LOGGING_IN = 2;
    public static final int AUTH_LOGGED_IN = 3;
    public static final int AUTH_FAILED_TO_LOG_IN = 4;

    // Common pre-defined contexts

    public static final long CONTEXT_INTERNAL = 0x0001000000000000l;
    /**
     * Context keys are small offsets added to CONTEXT_INTERNAL, which is 1 shifted left by 48 and
     * needs the long suffix. The offsets stay in the low bits, and each key here is at least that
     * base.
     */
    public static final long CONTEXT_SINK_INVITE_CODE = (CONTEXT_INTERNAL + 0x0000000001);
    public static final long CONTEXT_TICKET_RETURN_URL = (CONTEXT_INTERNAL + 0x0000000001);
    public static final long CONTEXT_TICKET_RETURN_CANCEL_URL = (CONTEXT_INTERNAL + 0x0000000002);
    public static final long CONTEXT_TICKET_FLAGS = (CONTEXT_INTERNAL + 0x0000000003);
    public static final long CONTEXT_TICKET_CALLBACK_PACKAGE = (CONTEXT_INTERNAL + 0x0000000004);
    public static final long CONTEXT_TICKET_CALLBACK_ACTION = (CONTEXT_INTERNAL + 0x0000000005);
    public static final long CONTEXT_TICKET_LAUNCH_MODE = (CONTEXT_INTERNAL + 0x0000000006);
    public static final long CONTEXT_TICKET_CONTEXT = (CONTEXT_INTERNAL + 0x0000000007);

    // Common pre-defined property sources

    public static String SOURCE_NEW() { return Helpers.staticString("new"); }
    /**
     * Each source tag is a static method rather than a field, so every call goes through
     * Helpers.staticString with its literal. Compare the results with equals, not ==.
     */
    public static String SOURCE_FAVORITE() { return Helpers.staticString("fav"); }
    public static String SOURCE_HISTORY() { return Helpers.staticString("hst"); }
    public static String SOURCE_MAP() { return Helpers.staticString("map"); }
    public static String SOURCE_URL() { return Helpers.staticString("url"); }
    public static String SOURCE_REQUEST() { return Helpers.staticString("req"); }
    public static String SOURCE_REPLY() { return Helpers.staticString("re"); }
    public static String SOURCE_INTENT() { return Helpers.staticString("int"); }
    public static String SOURCE_NFC() { return Helpers.staticString("nfc"); }
    public static String SOURCE_CALENDAR() { return Helpers.staticString("cal"); }
    public static String SOURCE_CONTACT_EMAIL() { return Helpers.staticString("cte"); }
    public static String SOURCE_CONTACT_SMS() { return Helpers.staticString("cts"); }
    public static String SOURCE_CONTACT_ADDRESS() { return Helpers.staticString("cta"); }
    public static String SOURCE_API() { return Helpers.staticString("api"); }
    public static String SOURCE_SHORTCUT() { return Helpers.staticString("shortcut"); }
    public static String SOURCE_FAVORITE_VR() { return Helpers.staticString("fav_vr"); }
    public static String SOURCE_NEW_VR() { return Helpers.staticString("new_vr"); }
    public static String SOURCE_HISTORY_VR() { return Helpers.staticString("hst_vr"); }
    public static String SOURCE_WRU_SMS() { return Helpers.staticString("wru_sms"); }

    // Method call argument types

    public static final int METHOD_ARGUMENT_TYPE_STRING = 0x0001;
    /**
     * Argument type codes run from 1 to 6 as plain enumeration values, not bits: LONG (3) equals
     * STRING | INT, so they must be compared with ==.
     */
    public static final int METHOD_ARGUMENT_TYPE_INT = 0x0002;
    public static final int METHOD_ARGUMENT_TYPE_LONG = 0x0003;
    public static final int METHOD_ARGUMENT_TYPE_FLOAT = 0x0004;
    public static final int METHOD_ARGUMENT_TYPE_DOUBLE = 0x0005;
    public static final int METHOD_ARGUMENT_TYPE_BOOL = 0x0006;

    // Special value to IGNORE argument
    public static final int ARG_IGNORE = -1;
    /**
     * The -1 value lies outside the 0/1 used for clear and set, so an int parameter can carry a
     * third state beside those two.
     */
    public static final int ARG_CLEAR = 0;
    public static final int ARG_SET = 1;
}
