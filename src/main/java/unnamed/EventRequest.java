/*
 * Sends event posts as JSON requests that take their headers from the owning ServerCalls, so each
 * one carries the Authorization token read from the manifest.
 */
package unnamed;

import java.util.Map;

import org.json.JSONObject;

class EventRequest extends JsonRequest
{

    final ServerCalls client;

    EventRequest(ServerCalls serverCalls, int method, String url, JSONObject body,
                 ResponseListener responseListener, ErrorListener errorListener) {
        super(method, url, body, responseListener, errorListener);
        client = serverCalls;
    }

    @Override
    public Map getHeaders() throws AuthFailureException {
        return client.getAuthHeaders();
    }
}
