package com.briroto.android.api;

import com.briroto.android.lib.LibFactory;

/**
 * Special tools provided by the GSDK
 *
 */
public class BrirotoTools
{
    /**
     * Converts an integer value representing an
     * invite type into a string that is easier to
     * read by humans.
     *
     * @param type     Invite type constant.
     * @return         Descriptive string for
     *                 the invite type.
     */
    public static String inviteTypeEnumToString(int type)
    {
        // Delegates to LibFactory; inviteTypeStringToEnum performs the reverse mapping.
        return LibFactory.inviteTypeEnumToString(type);
    }

    /**
     * Converts an invite type string to its
     * integer value.
     * @param type     Invite type in string form.
     * @return         Type of the invite.
     */
    public static int inviteTypeStringToEnum(String type)
    {
        // Reverse of inviteTypeEnumToString.
        return LibFactory.inviteTypeStringToEnum(type);
    }

    /**
     * Guesses the invite type from
     * an address string.
     * @param channel  Address to examine.
     * @return         Type of invite.
     */
    public static int guessInviteType(String channel)
    {
        // The address is examined only to infer a type; nothing is created.
        return LibFactory.guessInviteType(channel);
    }


}
