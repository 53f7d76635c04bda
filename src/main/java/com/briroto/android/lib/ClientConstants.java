/*
 * Holds the client API version numbers, two strings built through CoreFactory.createString, and
 * long flag and context constants, all as static members.
 */
package com.briroto.android.lib;

import com.briroto.android.core.CoreFactory;

class ClientConstants
{
    //constants
    public static final int CLIENT_API_MAJOR                            = 1;
    public static final int CLIENT_API_MINOR                            = 0;
    /**
     * Together with the two constants above, this gives API version 1.0.18.
     */
    public static final int CLIENT_API_BUILD                            = 18;

    public static String getIntroVersionKey()
    {
        return CoreFactory.createString("gl.introVer");
    }

    public static String getFlavor()
    {
        return CoreFactory.createString("lite");
    }

    /**
     * A single bit, 1 shifted left by 48.
     */
    public static final long CONTEXT_INTERNAL                           = 1L << 48;
    public static final long CONTEXT_MASK                               = 281474976714753L;
    /**
     * Has the same value as CONTEXT_MASK.
     */
    public static final long CONTEXT_ALL                                = CONTEXT_MASK;
    public static final boolean FLAG_ENABLED = true;
    public static final long DEFAULT_FLAGS                              = 1L;
}
