package unnamed;

import java.util.Map;

import org.json.JSONObject;

/**
 * Request type used for postEvent. Only the auth header is added.
 */
class EventRequest extends JsonRequest
{

    final ServerCalls client;

    EventRequest(ServerCalls serverCalls, int i, String s, JSONObject jsonobject,
                 ResponseListener responselistener, ErrorListener errorlistener) {
        super(i, s, jsonobject, responselistener, errorlistener);
        client = serverCalls;
    }

    @Override
    public Map getHeaders() throws AuthFailureException {
        // The same header map as the validation request, rebuilt on each call.
        Map headers = client.getAuthHeaders();
        return headers;
    }
}
