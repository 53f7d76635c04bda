/*
 * Wraps one volley request. The constructor builds a private VolleyRequest that keeps this object
 * and calls back into it for parsing, delivery, headers, body and content type. cancel, isCanceled
 * and setRetryPolicy act on the volley side. Subclasses supply parsing and delivery; a null from
 * body or bodyContentType means volley's own default. RequestQueue.add queues volleyRequest, which
 * is why that field is package-visible.
 */
package unnamed;

import com.android.volley.AuthFailureError;
import com.android.volley.VolleyError;

import java.util.Collections;
import java.util.Map;

/**
 * An HTTP request of the SDK. Volley carries it out: {@link #volleyRequest} hands volley's calls
 * on to this request.
 */
public abstract class Request {

    private final ErrorListener errorListener;
    final com.android.volley.Request<Object> volleyRequest;

    public Request(int method, String url, ErrorListener errorListener) {
        this.errorListener = errorListener;
        // The wrapper keeps this instance, and volley's calls reach the subclass's overrides
        // through it, so subclass fields must be set before the request is queued.
        this.volleyRequest = new VolleyRequest(this, method, url);
    }

    protected abstract void deliverResponse(Object response);

    protected abstract Response parseNetworkResponse(NetworkResponse response);

    public Map getHeaders() throws AuthFailureException {
        return Collections.emptyMap();
    }

    /**
     * @return the request body, or {@code null} for none
     */
    byte[] body() {
        return null;
    }

    String bodyContentType() {
        return null;
    }

    public void cancel() {
        volleyRequest.cancel();
    }

    public boolean isCanceled() {
        return volleyRequest.isCanceled();
    }

    public void setRetryPolicy(DefaultRetryPolicy retryPolicy) {
        volleyRequest.setRetryPolicy(retryPolicy);
    }

    /**
     * Volley's error is wrapped in a RequestError before the listener sees it; with no listener
     * the error is dropped.
     */
    private void deliverError(VolleyError error) {
        if (errorListener != null)
            errorListener.onErrorResponse(new RequestError(error));
    }

    /**
     * The request as volley sees it.
     */
    private static class VolleyRequest extends com.android.volley.Request<Object> {

        private final Request request;

        VolleyRequest(Request request, int method, String url) {
            super(method, url, request::deliverError);
            this.request = request;
        }

        @Override
        protected com.android.volley.Response<Object> parseNetworkResponse(com.android.volley.NetworkResponse response) {
            // The SDK Response only carries volley's response, which is unwrapped here; an error
            // built by Response.error goes back to volley, which reports it through deliverError.
            return request.parseNetworkResponse(new NetworkResponse(response)).volleyResponse;
        }

        @Override
        protected void deliverResponse(Object response) {
            request.deliverResponse(response);
        }

        @Override
        @SuppressWarnings("unchecked")
        public Map<String, String> getHeaders() throws AuthFailureError {
            try {
                return request.getHeaders();
            } catch (AuthFailureException e) {
                // Volley's method may only throw its own AuthFailureError, so the SDK exception is
                // wrapped in one, keeping its message and cause.
                throw new AuthFailureError(e.getMessage(), e);
            }
        }

        @Override
        public byte[] getBody() throws AuthFailureError {
            byte[] body = request.body();
            return body != null ? body : super.getBody();
        }

        @Override
        public String getBodyContentType() {
            String type = request.bodyContentType();
            return type != null ? type : super.getBodyContentType();
        }
    }
}
