/*
 * Supplies RPC error codes as strings, each method building its value through
 * CoreFactory.createString from a literal that matches the method's name. Changing a literal
 * changes the code text itself while the method name stays as it was, so the two can drift apart.
 */
package com.briroto.android.rpc;

import com.briroto.android.core.CoreFactory;

/**
 * This class defines a set of RPC error strings.
 */
public class RpcErrors {
    /**
     * The NOT_FOUND codes cover ticket ids, invite codes and user ids.
     */
    public static String TICKET_ID_NOT_FOUND() {
        return CoreFactory.createString("TICKET_ID_NOT_FOUND");
    }

    public static String INVITE_CODE_NOT_FOUND() {
        return CoreFactory.createString("INVITE_CODE_NOT_FOUND");
    }

    public static String USER_ID_NOT_FOUND() {
        return CoreFactory.createString("USER_ID_NOT_FOUND");
    }

    public static String CODE_OR_ID_REQUIRED() {
        return CoreFactory.createString("CODE_OR_ID_REQUIRED");
    }

    /**
     * From here on, each INVALID_ code names a single field or value in its text.
     */
    public static String INVALID_SNAPSHOT() {
        return CoreFactory.createString("INVALID_SNAPSHOT");
    }

    public static String INVALID_BODY() {
        return CoreFactory.createString("INVALID_BODY");
    }

    public static String INVALID_CODE() {
        return CoreFactory.createString("INVALID_CODE");
    }

    public static String INVALID_DESTINATION() {
        return CoreFactory.createString("INVALID_DESTINATION");
    }

    public static String INVALID_SOURCE() {
        return CoreFactory.createString("INVALID_SOURCE");
    }

    public static String INVALID_DURATION() {
        return CoreFactory.createString("INVALID_DURATION");
    }

    public static String INVALID_MESSAGE() {
        return CoreFactory.createString("INVALID_MESSAGE");
    }

    public static String INVALID_INVITES() {
        return CoreFactory.createString("INVALID_INVITES");
    }

    public static String INVALID_INVITE() {
        return CoreFactory.createString("INVALID_INVITE");
    }

    public static String INVALID_EXTEND_FOR() {
        return CoreFactory.createString("INVALID_EXTEND_FOR");
    }

    public static String INVALID_ACTION() {
        return CoreFactory.createString("INVALID_ACTION");
    }

    public static String NO_AVATAR_FOUND() {
        return CoreFactory.createString("NO_AVATAR_FOUND");
    }
}
