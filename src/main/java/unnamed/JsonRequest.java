/*
 * Sends an optional body as UTF-8 with a JSON content type and turns the answer into a JSONObject.
 * Request's volley wrapper calls parseNetworkResponse, and the parsed value comes back through
 * deliverResponse to the listener's setResult.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * A request with a JSON body whose answer is delivered as a {@link JSONObject}.
 */
public class JsonRequest extends Request {

    private final ResponseListener listener;
    private final String body;

    public JsonRequest(int method, String url, JSONObject body, ResponseListener listener, ErrorListener errorListener) {
        // A null JSONObject becomes a null body, which the volley wrapper in Request replaces with
        // volley's own default body.
        this(method, url, body != null ? body.toString() : null, listener, errorListener);
    }

    public JsonRequest(int method, String url, String body, ResponseListener listener, ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
        this.body = body;
    }

    @Override
    protected void deliverResponse(Object response) {
        listener.setResult(response);
    }

    @Override
    protected Response parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the response's Content-Type, with utf-8 when it names none; a
            // body that is not a JSON object becomes a parse error instead of a response.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(e);
        }
    }

    @Override
    byte[] body() {
        return body != null ? body.getBytes(StandardCharsets.UTF_8) : null;
    }

    @Override
    String bodyContentType() {
        return "application/json; charset=utf-8";
    }
}
