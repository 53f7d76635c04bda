/*
 * Declares the library-side pairing manager, a GEventSink, with success and failure callbacks both
 * for getting a code and for pairing; the success callbacks carry the code and the failure
 * callbacks a server error.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GPairingManager;
import com.briroto.android.api.GServerError;

/**
 * Library-side pairing manager.
 */
public interface GPairingManagerPrivate extends GPairingManager, GEventSink
{
    boolean claimPairingCode(String code);
    void getCodeFailed(GServerError error);
    void getCodeSucceeded(String code);
    void pairingFailed(GServerError error);
    void pairingSucceeded(String code);
    void start(GBrirotoPrivate briroto);
    void stop();
}
