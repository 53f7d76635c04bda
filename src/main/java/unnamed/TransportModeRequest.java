/*
 * A JsonRequest whose headers come from ServerCalls.getAuthHeaders on each getHeaders call; an
 * AuthFailureException there reaches volley as an AuthFailureError through Request's wrapper.
 */
package unnamed;

import java.util.Map;

/**
 * Transport mode prediction request; like the other calls it sends the Authorization header.
 */
class TransportModeRequest extends JsonRequest {

    final ServerCalls client;

    TransportModeRequest(ServerCalls serverCalls, int method, String url, String body,
                         ResponseListener responseListener, ErrorListener errorListener) {
        super(method, url, body, responseListener, errorListener);
        client = serverCalls;
    }

    @Override
    public Map getHeaders() throws AuthFailureException {
        return client.getAuthHeaders();
    }
}
