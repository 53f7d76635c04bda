/*
 * Adapts volley's HurlStack to the SDK's HttpStack type by delegation, so it can be handed to
 * BasicNetwork; every request goes through the single volley stack this object holds.
 */
package unnamed;

import com.android.volley.AuthFailureError;
import com.android.volley.toolbox.HttpResponse;

import java.io.IOException;
import java.util.Map;

/**
 * The HTTP stack over HttpURLConnection (volley's).
 */
public class HurlStack extends HttpStack {

    private final com.android.volley.toolbox.HurlStack stack = new com.android.volley.toolbox.HurlStack();

    @Override
    public HttpResponse executeRequest(com.android.volley.Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        return stack.executeRequest(request, additionalHeaders);
    }
}
