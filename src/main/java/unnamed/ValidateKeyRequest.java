/*
 * Request type used by validateApiKey, overriding getHeaders so the validation call carries the
 * ServerCalls Authorization header, built fresh for each request.
 */
package unnamed;

import java.util.Map;

import org.json.JSONObject;

class ValidateKeyRequest extends JsonRequest {


    final ServerCalls client;

    ValidateKeyRequest(ServerCalls serverCalls, int i, String s, JSONObject jsonobject,
                       ResponseListener responselistener, ErrorListener errorlistener) {
        super(i, s, jsonobject, responselistener, errorlistener);
        client = serverCalls;
    }

    @Override
    public Map getHeaders() throws AuthFailureException {
        Map headers = client.getAuthHeaders();
        return headers;
    }

}
