/*
 * Logs diagnostic events; it is started with a GBriroto and stopped afterwards. An event is given
 * by type alone, with one key/value pair, or with a GPrimitive of data. It can also be tied to a
 * ticket, carrying either data or a channel, message and title.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

public interface GDiagnosticsManager extends GCommon
{
    public void start(GBriroto briroto);
    public void stop();

    public void logEvent(String type);      // 'ErAlert'
    public void logEvent(String type, String key, String value);      // 'ErAlert', 'Code', '404')
    public void logEvent(GTicket ticket, String type, GPrimitive data);
    public void logEvent(GTicket ticket, String channel, String message, String title);     // 'ErLog', "Something", "happened'

    public void logEvent(String type, GPrimitive data);     // 'ErAlert, { "Code": "404", ... }'
}
