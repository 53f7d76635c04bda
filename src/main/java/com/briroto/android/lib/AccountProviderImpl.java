/*
 * Supplies preset account data to a registered import listener. setAccountListener must come
 * first; create then posts an AccountImportNotifier carrying that listener and the data to the
 * handler, so delivery runs later, outside the create call.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GHandler;
import com.briroto.android.core.GPrimitive;

class AccountProviderImpl implements GAccountProvider
{
    public AccountProviderImpl(GHandler handler, GPrimitive accountData)
    {
        _handler = handler;
        _accountData = accountData;
    }

    @Override
    public void setAccountListener(GAccountImportListener importListener)
    {
        _importListener = importListener;
    }

    @Override
    public boolean create(String accountName)
    {
        // Stays false and posts nothing while no listener is set; accountName is not used either
        // way.
        boolean result = false;

        // Valid account request?
        if (_importListener != null) {
            // Yes, post it to the handler for processing.
            result = true;
            _handler.post(new AccountImportNotifier(_importListener, _accountData));
        }

        return result;
    }

    @Override
    public void cancel()
    {
    }

    private GAccountImportListener _importListener;
    private GHandler _handler;
    private GPrimitive _accountData;
}
