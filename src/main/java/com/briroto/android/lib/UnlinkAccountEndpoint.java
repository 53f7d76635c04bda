/*
 * Posts a request to unlink one linked account and reports the outcome to the linked accounts
 * manager. The account type is url-encoded into the path users/self/linked_accounts/<type>/unlink.
 * process builds a new LinkedAccount of the same type, in state 5 on an ok result or in state 6
 * with a server error otherwise, and passes the old and new objects to unlinkComplete or
 * unlinkFailed.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;

/**
 * Endpoint to handle unlinking an account.
 */
/* package */class UnlinkAccountEndpoint extends BaseJob {
	public UnlinkAccountEndpoint(GBrirotoPrivate briroto, GLinkedAccountPrivate account) {
		_briroto = briroto;
		_linkedAccount = account;
        // The type is read once here, when the endpoint is built, and used for the path.
        _accountType = _linkedAccount.getType();

        // Set the response result now.
        _response = new EchoResponse();
        result = _response;
    }

    public boolean url(StringBuilder buf) {
		buf.append("users/self/linked_accounts/");
        buf.append(Helpers.urlEncode(_accountType));
		buf.append("/unlink");
        return false;
    }

    @Override
    public int methodType() {
        return TYPE_POST;
    }

    /**
     * Process the results of the job.
     */
    public boolean process() {
        boolean success = false;

        GLinkedAccountsManagerPrivate linkedAccountsManager = (GLinkedAccountsManagerPrivate)_briroto.getLinkedAccountsManager();

        GLinkedAccountPrivate updatedLinkedAccount = new LinkedAccount(_linkedAccount.getType());
        if (_response.result.equals("ok")) {
            updatedLinkedAccount.setState(5);
            linkedAccountsManager.unlinkComplete(_linkedAccount, updatedLinkedAccount);
            success = true;
        } else {
            updatedLinkedAccount.setState(6);
            // invalid_argument maps to server error code 2; any other error string maps to code 1.
            if (_response.error.equals("invalid_argument")) {
                updatedLinkedAccount.setError(new ServerError(2, _response.error, _response.errorDetail));
            } else {
                updatedLinkedAccount.setError(new ServerError(1, _response.error, _response.errorDetail));
            }
            linkedAccountsManager.unlinkFailed(_linkedAccount, updatedLinkedAccount);
        }

        // True only on an ok result, after unlinkComplete has run.
        return success;
    }

    public void cancel() {
        // Switch to a fresh response object.
        _response = new EchoResponse();
        result = _response;
    }

    /** Briroto instance. */
    private GBrirotoPrivate _briroto;
    private GLinkedAccountPrivate _linkedAccount;
    private String _accountType;
    protected EchoResponse _response;
}
