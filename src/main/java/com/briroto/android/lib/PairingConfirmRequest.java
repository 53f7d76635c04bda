/*
 * Sends a POST that confirms a pairing code and reports the parsed answer to the pairing manager:
 * a success call with the code, or a failure call with a ServerError built from the response.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;

class PairingConfirmRequest extends ServerRequest
{
    public PairingConfirmRequest(GPairingManagerPrivate pairingManager, String pairingCode)
    {
        _pairingManager = pairingManager;
        _pairingCode = pairingCode;
        _response = new PairingConfirmResponse();
        result = _response;
    }

    public int methodType()
    {
        return TYPE_POST;
    }

    public boolean url(StringBuilder url)
    {
        url.append("account/pairing/");
        // The code is URL-encoded so that any reserved characters stay inside its single path
        // segment.
        url.append(Helpers.urlEncode(_pairingCode));
        url.append("/confirm");
        return false;
    }

    public boolean process()
    {
        // Perform minimal processing
        boolean ok = true;
        // Any result other than "ok" counts as a failure and makes process() return false.
        if (_response.result.equals("ok")) {
            _pairingManager.pairingSucceeded(_pairingCode);
        } else {
            _pairingManager.pairingFailed(new ServerError(1, _response.error, _response.errorDetail, _pairingCode));
            ok = false;
        }
        return ok;
    }

    public void cancel()
    {
        // A fresh response replaces the old one, and the base result field is pointed at it,
        // dropping anything parsed so far.
        _response = new PairingConfirmResponse();
        result = _response;
    }

    private GPairingManagerPrivate _pairingManager;
    private String _pairingCode;
    private PairingConfirmResponse _response;
}
