/*
 * Runnable that, when run, passes the payload given to its constructor to that listener's
 * accountImported, so the call can run later on whatever executes it.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;

class AccountImportNotifier implements Runnable
{
    private GAccountImportListener _listener;
    private GPrimitive _payload;

    public AccountImportNotifier(GAccountImportListener listener, GPrimitive payload)
    {
        _listener = listener;
        _payload = payload;
    }

    public void run()
    {
        _listener.accountImported(_payload);
    }
}
