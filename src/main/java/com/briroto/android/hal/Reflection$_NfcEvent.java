package com.briroto.android.hal;

import com.briroto.android.lib.Debug;

// Reflection implementation for later Android API versions
// Enables single application to deploy to different versions of Android API
// by using reflection to determine when features are available.
public class Reflection$_NfcEvent
{
    // android.nfc.NfcEvent
    private static boolean  loaded = false;

    /* package */ static Class<?> nfcEventClass = null;

    /**
     * Resolves android.nfc.NfcEvent once. nfcEventClass stays null when it is unavailable, and
     * NfcAdapter.Load checks that before attempting its own lookups.
     */
    public static void Load()
    {
        // one-time load + initialize
        if (!loaded)
        {
            loaded = true;
            try
            {
                nfcEventClass = Class.forName("android.nfc.NfcEvent");
            }
            catch (Throwable e)
            {
                Debug.log(Debug.ERROR, "Failure locating NfcEvent via reflection");
            }
        }
    }
}
