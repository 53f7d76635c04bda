package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/* package */ class PairingCodeRequest extends ServerRequest
{
    /**
     * Construct the object
     *
     * @param briroto briroto Briroto instance
     * @param listener Account listener instance
     * @param config Configuration for the code
     */
    public PairingCodeRequest(
            GBrirotoPrivate     briroto,
            GAccountListener    listener,
            GPrimitive          config
            )
    {
        // The pairing manager is fetched once here and reused in process.
        _pairingManager = (GPairingManagerPrivate)briroto.getPairingManager();

        // store listener and api
        _listener = listener;
        // The API key is read now; url uses this stored value.
        _apiKey = briroto.getApiKey();

        // create response to be processed
        _response = new PairingCodeResponse();

        // set as result
        result = _response;

        // set config so we can update with code and save
        _config = config;
    }

    /**
     * @see com.briroto.android.lib.ServerRequest#url(StringBuilder)
     */
    @Override
    public boolean url(StringBuilder builder)
    {
        builder.append("account/pairing");
        builder.append("?api_key=");
        // URL-encoded because the key goes into the query string.
        builder.append(Helpers.urlEncode(_apiKey));

        return true;
    }

    /**
     * @see com.briroto.android.lib.ServerRequest#methodType()
     */
    @Override
    public int methodType()
    {
        return TYPE_GET;
    }

    /**
     * @see com.briroto.android.lib.ServerRequest#process()
     */
    @Override
    public boolean process()
    {
        // Any result other than "ok", including a missing one, counts as failure.
        boolean success = _response.result.equals("ok");
        // On success the caller's config is updated in place with the code and expiry before the
        // pairing manager is told.
        if (success)
        {
            // add code to our config
            _config.put(Helpers.staticString("code"), _response.code);

            // store the expiration as well
            _config.put(Helpers.staticString("expires"), _response.expires);

            // inform our pairing manager that the pairing code was successful
            _pairingManager.getCodeSucceeded(_response.code);
        }
        else
        {
            // build the error from the response
            ServerError error = new ServerError(1, _response.error, _response.errorDetail);

            // inform listener there was a problem pairing
            _pairingManager.getCodeFailed(error);
            // Both the pairing manager and the account listener learn of the failure; the listener
            // gets true, 4 and the same ServerError.
            _listener.failedToCreate(true, 4, error);
        }

        // The return value matches the result check, so failure shows up both here and through the
        // callbacks.
        return success;
    }

    /**
     * @see com.briroto.android.lib.ServerRequest#cancel()
     */
    @Override
    public void cancel()
    {
        // clear current response
        _response = new PairingCodeResponse();

        // set as result
        result = _response;
    }

    /**
     * Account listener
     */
    private GAccountListener _listener;

    /**
     * Briroto class that is used to process the response
     */
    private PairingCodeResponse _response;

    /**
     * Briroto api key
     */
    private String _apiKey;

    /**
     * Config for the pairing code
     */
    private GPrimitive _config;

    /**
     * Pairing manager instance
     */
    private GPairingManagerPrivate _pairingManager;
}
