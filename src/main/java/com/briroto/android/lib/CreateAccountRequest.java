/*
 * Builds and interprets an account-creation job. The constructors capture the listener, the API
 * key and an optional key id, data and secret, or an optional parameter map. url and post turn
 * these into the request line and a JSON body, and process reads the shared response and reports
 * either the new credentials or a ServerError to the listener. Every constructor goes through
 * init, so response and the inherited result always start as the same fresh object.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

class CreateAccountRequest extends BaseJob {
    protected String apiKey;
    protected GAccountListener listener;
    protected CreateResponse response;
    protected GPrimitive params;

    private String postBody;
    private String keyId;
    private String data;
    private String secret;

    public CreateAccountRequest(GBrirotoPrivate briroto, GAccountListener listener) {
        init(briroto, listener);
    }

    public CreateAccountRequest(GBrirotoPrivate briroto, GAccountListener listener, GPrimitive params) {
        init(briroto, listener);

        this.params = params;
    }

    public CreateAccountRequest(GBrirotoPrivate briroto, GAccountListener listener, String keyId, String data, String secret) {
        init(briroto, listener);

        this.keyId = keyId;
        this.data = data;
        this.secret = secret;
    }

    /**
     * Each optional parameter is appended only when it is non-null, so an empty string is still
     * sent as an empty value. With api key k and key id abc, the line becomes
     * account/create?api_key=k&key_id=abc. The type comes from the params map, so it appears both
     * in the query and in the JSON body.
     */
    @Override
    public boolean url(StringBuilder sb) {
        sb.append("account/create?api_key=");
        sb.append(Helpers.urlEncode(apiKey));

        if (null != keyId) {
            sb.append("&key_id=");
            sb.append(Helpers.urlEncode(keyId));
        }

        if (null != data) {
            sb.append("&data=");
            sb.append(Helpers.urlEncode(data));
        }

        if (null != secret) {
            sb.append("&secret=");
            sb.append(Helpers.urlEncode(secret));
        }

        if (null != params) {
            String type = params.getString(Helpers.staticString("type"));

            if (null != type) {
                sb.append("&type=");
                sb.append(Helpers.urlEncode(type));
            }
        }

        return true;
    }

    @Override
    public int methodType() {
        return 2;
    }

    @Override
    public boolean userAgent() {
        return true;
    }

    @Override
    public String post() {
        // serialize the parameters once and reuse the body
        if (Helpers.isEmpty(postBody) && null != params) {
            postBody = JsonSerializer.toString(params);
        }

        // The body stays null when no params were given, as with the two-argument and key id
        // constructors.
        return postBody;
    }

    @Override
    public boolean process() {
        boolean success = true;

        // Success needs the result ok plus a non-empty user id and password. An ok result missing
        // either one falls through to the error chain and is reported using response.error. Every
        // failure branch calls failedToCreate with the same first two arguments and differs only
        // in the first ServerError argument, with 1 used for any error not listed.
        if (response.result.equals("ok") && !Helpers.isEmpty(response.userId) && !Helpers.isEmpty(response.password)) {
            // mark the job as a success
            success = true;

            // hand the new credentials to the listener
            listener.accountCreated(response.userId, response.password);
        } else if (response.error.equals("access_denied")) {
            // mark the job as a failure
            success = false;

            listener.failedToCreate(true, 4, new ServerError(3, response.error, response.errorDetail));
        } else if (response.error.equals("invalid_argument") || response.error.equals("serialization_error")) {
            // mark the job as a failure
            success = false;

            listener.failedToCreate(true, 4, new ServerError(2, response.error, response.errorDetail));
        } else if (response.error.equals("link_failed") || response.error.equals("required_argument")) {
            // mark the job as a failure
            success = false;

            listener.failedToCreate(true, 4, new ServerError(4, response.error, response.errorDetail));
        } else if (response.error.equals("disabled")) {
            // mark the job as a failure
            success = false;

            listener.failedToCreate(true, 4, new ServerError(9, response.error, response.errorDetail));
        } else {
            // mark the job as a failure
            success = false;

            listener.failedToCreate(true, 4, new ServerError(1, response.error, response.errorDetail));
        }

        return success;
    }

    @Override
    public void cancel() {
        // reset to an empty response
        response = new CreateResponse();
        // Keeps result pointing at the same new object, so process sees the cleared state rather
        // than an earlier reply.
        result = response;
    }

    /**
     * All constructors share this step. result and response must refer to the same instance,
     * because process reads only response.
     */
    private void init(GBrirotoPrivate briroto, GAccountListener listener) {
        this.listener = listener;
        apiKey = briroto.getApiKey();

        response = new CreateResponse();
        result = response;
    }
}
