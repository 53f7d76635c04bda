/*
 * Sends a request that links an account of one type. It builds the path from the type, serializes
 * the payload once into a JSON body, and reads the reply through LinkAccountResponse. process then
 * either passes the parsed account to linkComplete, or builds a failed LinkedAccount with state 3
 * and a mapped error code and calls linkFailed. cancel swaps in a fresh parser.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

class LinkAccountRequest extends BaseJob
{
    public LinkAccountRequest(GBrirotoPrivate briroto, GLinkedAccountPrivate linkedAccount, GPrimitive payload, boolean force)
    {
        _briroto = briroto;
        this.linkedAccount = linkedAccount;
        // The type is captured once and used both in the URL and for the failed account built in
        // process.
        this.type = linkedAccount.getType();
        this.payload = payload;
        this.force = force;
        response = new LinkAccountResponse();
        // The inherited result and response point at the same parser object; cancel replaces both
        // together.
        result = response;
    }

    @Override
    public boolean url(StringBuilder buffer)
    {
        boolean post = false;
        buffer.append("users/self/linked_accounts/");
        buffer.append(Helpers.urlEncode(type));
        buffer.append("/link");
        // With force the path ends in "/link?force=true", and the returned flag is true only in
        // that case.
        if (force)
        {
            post = true;
            buffer.append("?force=true");
        }
        return post;
    }

    @Override
    public int methodType()
    {
        return TYPE_POST;
    }

    @Override
    public String post()
    {
        // The serialized body is cached, so repeated calls return the same string without
        // serializing again.
        if (!Helpers.isEmpty(jsonBody))
        {
            return jsonBody;
        }
        jsonBody = JsonSerializer.toString(payload);
        return jsonBody;
    }

    @Override
    public boolean process()
    {
        GLinkedAccountsManagerPrivate linkedAccountsManager = (GLinkedAccountsManagerPrivate)_briroto.getLinkedAccountsManager();
        boolean result = false;
        // Success needs both result "ok" and a parsed account object; otherwise the failure branch
        // runs.
        if (response.result.equals("ok") && (null != response.account))
        {
            linkedAccountsManager.linkComplete(linkedAccount, response.account);
            result = true;
        }
        else
        {
            //build up error object
            GLinkedAccountPrivate failedAccount = new LinkedAccount(linkedAccount.getType());
            // The failed copy has only the type and state 3 set, plus the error attached below.
            failedAccount.setState(3);

            //map server errors to our error codes
            if (response.error.equals("invalid_argument"))
            {
                // Server error strings map to codes: invalid_argument 2, existing_link 6,
                // link_mismatch 5, link_failed 4, anything else 1. The raw error and detail are
                // kept in the ServerError.
                failedAccount.setError(new ServerError(
                    2,
                    response.error,
                    response.errorDetail));
            }
            else if (response.error.equals("existing_link"))
            {
                failedAccount.setError(new ServerError(
                    6,
                    response.error,
                    response.errorDetail));
            }
            else if (response.error.equals("link_mismatch"))
            {
                failedAccount.setError(new ServerError(
                    5,
                    response.error,
                    response.errorDetail));
            }
            else if (response.error.equals("link_failed"))
            {
                failedAccount.setError(new ServerError(
                    4,
                    response.error,
                    response.errorDetail));
            }
            else
            {
                //something else
                failedAccount.setError(new ServerError(
                    1,
                    response.error,
                    response.errorDetail));
            }

            //fire off link failed event
            linkedAccountsManager.linkFailed(linkedAccount, failedAccount);
        }
        // True only when linkComplete was called.
        return result;
    }

    @Override
    public void cancel()
    {
        // A fresh parser discards any partly parsed reply.
        response = new LinkAccountResponse();
        result = response;
    }

    //members
    protected GBrirotoPrivate _briroto;
    protected String type;
    protected String jsonBody;
    protected GPrimitive payload;
    protected boolean force;
    protected GLinkedAccountPrivate linkedAccount;
    protected LinkAccountResponse response;
}
