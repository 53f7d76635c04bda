package com.briroto.android.lib;

/**
 * Request that sends a string to the server's echo endpoint and succeeds only when the reply's
 * result is "ok".
 */
class EchoRequest extends ServerRequest {

    ////////////////////////////////////////////////////////////////////////////
    // Members
    ////////////////////////////////////////////////////////////////////////////

    private String data;

    private EchoResponse response;

    ////////////////////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////////////////////

    public EchoRequest(GBrirotoPrivate briroto, String data) {
        this.data = data;

        // The parser fills whatever handler target points at, so both fields must refer to the
        // same response.
        response = new EchoResponse();
        result = response;
    }

    ////////////////////////////////////////////////////////////////////////////
    // ServerRequest Members
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean url(StringBuilder builder) {
        // Build the URL
        builder.append("users/self/echo?data=");
        // The data is appended as it was given, so any encoding it needs has to happen before
        // construction.
        builder.append(data);
        return true;
    }

    @Override
    public int methodType() {
        // Method type 2 is the only override here; the other requests keep the default.
        return 2;
    }

    @Override
    public boolean process() {
        // Check result
        // If no "result" field was parsed, result may never have been set, and this comparison
        // depends on it being set.
        return response.result.equals("ok");
    }

    @Override
    public void cancel() {
        // Hook up response
        response = new EchoResponse();
        // A fresh response is created so fields parsed before the cancel cannot leak into a retry.
        result = response;
    }
}
