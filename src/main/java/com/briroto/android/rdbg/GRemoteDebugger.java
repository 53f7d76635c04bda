/*
 * Contract for a remote debugger that also listens for events: start with a platform object, URL
 * and platform name, stop, report connection, log, and take settings.
 */
package com.briroto.android.rdbg;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;

public interface GRemoteDebugger extends GEventListener
{
    void setConsoleDomainEventsEnabled(boolean enabled);
    void setConsoleDomainLogLevel(int level);

    void log(int type, String message, boolean is_js_expression);

    boolean isConnected();
    void setListener(GRemoteDebugListener listener);

    void start(GBriroto briroto, String url, String platform);
    void stop();
}
