/*
 * Refreshes one linked account with a POST to users/self/linked_accounts/<type>/refresh. process
 * hands an ok reply carrying an account to the linked accounts manager's refreshComplete. Any
 * other reply becomes a new LinkedAccount of the same type, with a failure state and a ServerError
 * picked from the error string, which is passed to refreshFailed along with the original account.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class RefreshLinkedAccountJob extends LinkAccountRequest
{
    public RefreshLinkedAccountJob(GBrirotoPrivate briroto, GLinkedAccountPrivate linkedAccount, GPrimitive config)
    {
        super(briroto, linkedAccount, config, false);
    }

    @Override
    public boolean url(StringBuilder builder)
    {
        builder.append("users/self/linked_accounts/");
        // type is an inherited field and is URL-encoded because it forms a path segment.
        builder.append(Helpers.urlEncode(type));
        builder.append("/refresh");
        return false;
    }

    @Override
    public int methodType()
    {
        return TYPE_POST;
    }

    @Override
    public boolean process()
    {
        // Process the response.
        GLinkedAccountsManagerPrivate linkedAccountsManager = (GLinkedAccountsManagerPrivate)_briroto.getLinkedAccountsManager();
        boolean retValue;
        if (response.result.equals("ok") && (null != response.account)) {
            // Success, update the linked account.
            linkedAccountsManager.refreshComplete(linkedAccount, response.account);
            retValue = true;
        } else {
            // Failed, post the failure to the linked accounts manager.
            GLinkedAccountPrivate failedAccount = new LinkedAccount(linkedAccount.getType());
            failedAccount.setState(2);
            // State 2 is set first, and only not_linked overrides it with 5. Each listed error
            // string picks its own ServerError code, and any other string gets code 1.
            if (response.error.equals("invalid_argument")) {
                failedAccount.setError(new ServerError(2, response.error, response.errorDetail));
            } else if (response.error.equals("not_linked")) {
                failedAccount.setState(5);
                failedAccount.setError(new ServerError(7, response.error, response.errorDetail));
            } else if (response.error.equals("link_mismatch")) {
                failedAccount.setError(new ServerError(5, response.error, response.errorDetail));
            } else if (response.error.equals("link_failed")) {
                failedAccount.setError(new ServerError(4, response.error, response.errorDetail));
            } else {
                failedAccount.setError(new ServerError(1, response.error, response.errorDetail));
            }
            linkedAccountsManager.refreshFailed(linkedAccount, failedAccount);
            retValue = false;
        }
        return retValue;
    }
}
