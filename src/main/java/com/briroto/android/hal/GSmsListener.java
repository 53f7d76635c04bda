/*
 * Declares the outcome callback for one sent message, plus a notice that sending is no longer
 * possible.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * Told the outcome of sending a text message.
 */
public interface GSmsListener extends GCommon
{
    public void complete(boolean success, int sentCode, String message, GCommon context);
    public void serviceNoLongerAvailable();
}
