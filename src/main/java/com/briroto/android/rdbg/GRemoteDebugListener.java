/*
 * Callbacks telling a client that a debugger connection opened, closed or failed.
 */
package com.briroto.android.rdbg;

import com.briroto.android.core.GCommon;

public interface GRemoteDebugListener extends GCommon
{
    void connected();
    void disconnected();
    void failed();
}
