package com.briroto.android.lib;

import com.briroto.android.api.GApiStatusListener;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Requests the API status endpoint and reduces it to a status string, where "ok" counts as
 * success.
 */
class ApiStatusJob extends HttpJob
{
    ////////////////////////////////////////////////////////////////////////
    // Public API
    ////////////////////////////////////////////////////////////////////////

    public ApiStatusJob(ApiStatusChecker owner, GApiStatusListener listener)
    {
        this.owner = owner;
        this.listener = listener;
    }


    ////////////////////////////////////////////////////////////////////////
    // Overrides
    ////////////////////////////////////////////////////////////////////////

    @Override
    public void onPreProcess()
    {
        StringBuilder buffer = new StringBuilder(256);
        buffer.append(StaticConfig.HTTPS());
        buffer.append(owner.baseUrl);
        buffer.append(StaticConfig.BASE_URL_SUFFIX());
        buffer.append(StaticConfig.API_STATUS_URL_PATH());

        String url = buffer.toString();
        _httpConnection.setUrl(url);
    }

    @Override
    public void onProcessResponse()
    {
        // if the job succeeded
        if (isSucceeded()) {
            String responseText = _httpConnection.getResponseDataString();
            GPrimitive primitive = JsonSerializer.toPrimitive(responseText);

            // check if a valid response was received, and that it was successful
            if (primitive != null) {
                // check 'result', then 'response'.'status'
                status = primitive.getString(Helpers.staticString("result"));
                if (!Helpers.isEmpty(status) && status.equals("ok")) {
                    GPrimitive response = primitive.get(Helpers.staticString("response"));
                    if (response != null) {
                        // With result "ok", the nested response status replaces it, so success
                        // needs response.status to be "ok".
                        status = response.getString(Helpers.staticString("status"));
                    }
                }
            }

            // no status was found, treat this as a failure
            if (Helpers.isEmpty(status)) {
                // A missing status is treated as a failure, so status is never empty after a
                // successful request.
                status = Helpers.staticString("failure");
            }
        }
    }

    @Override
    public void onComplete()
    {
        super.onComplete();

        // let api status know the result of the job
        if (!isSucceeded()) {
            // check failure count
            if (_failures > 4) {
                // The owner's queue stop below hands the retry HttpJob scheduled to onAbort(),
                // whose second report the owner ignores.
                abort();

                // max tries reached, update result
                owner.onStatusResult(false, listener);
            }
        } else {
            // update result
            owner.onStatusResult(status.equals("ok"), listener);
        }
    }

    @Override
    public void onAbort()
    {
        super.onAbort();

        // let api status know the result of the job
        owner.onStatusResult(false, listener);
    }


    ////////////////////////////////////////////////////////////////////////
    // Members
    ////////////////////////////////////////////////////////////////////////

    private ApiStatusChecker owner;
    private GApiStatusListener listener;
    private String status;
}
