package unnamed;

import java.util.Map;

import org.json.JSONObject;

/**
 * Validation request whose only change is to send the shared Authorization header.
 */
class ValidateKeyRequest extends JsonRequest {


    final ServerCalls client;

    ValidateKeyRequest(ServerCalls serverCalls, int method, String url, JSONObject body,
                       ResponseListener responseListener, ErrorListener errorListener) {
        super(method, url, body, responseListener, errorListener);
        client = serverCalls;
    }

    @Override
    public Map getHeaders() throws AuthFailureException {
        // Returns a new map per request built from the token read at startup.
        return client.getAuthHeaders();
    }

}
