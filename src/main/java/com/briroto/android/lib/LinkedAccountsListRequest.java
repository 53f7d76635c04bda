/*
 * Fetches the list at "users/self/linked_accounts" and parses it with LinkedAccountsParser.
 * process passes the parsed list to listComplete when the result is "ok" and a list exists.
 * Otherwise it reports listFailed with a ServerError of code 1 that carries the server's error
 * strings. cancel replaces the parser.
 */
package com.briroto.android.lib;

class LinkedAccountsListRequest extends BaseJob
{
    //constructor
    public LinkedAccountsListRequest(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
        response = new LinkedAccountsParser();
        result = response;
    }

    @Override
    public boolean url(StringBuilder buffer)
    {
        //build request
        buffer.append("users/self/linked_accounts");
        return false;
    }

    @Override
    public boolean process()
    {
        GLinkedAccountsManagerPrivate linkedAccountsManager = (GLinkedAccountsManagerPrivate)_briroto.getLinkedAccountsManager();
        boolean result = false;
        // A missing list counts as failure even when the result is "ok".
        if (response.result.equals("ok") && (null != response.linkedAccounts))
        {
            linkedAccountsManager.listComplete(response.linkedAccounts);
            result = true;
        }
        else
        {
            linkedAccountsManager.listFailed(new ServerError(
                1,
                response.error,
                response.errorDetail));
        }
        return result;
    }

    @Override
    public void cancel()
    {
        // Replaces both references together so that result and response keep pointing at the same
        // parser.
        response = new LinkedAccountsParser();
        result = response;
    }

    //private members
    private GBrirotoPrivate _briroto;
    private LinkedAccountsParser response;
}
