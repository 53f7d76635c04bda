/*
 * Volley's DefaultRetryPolicy in the SDK's package, so Request.setRetryPolicy takes this type; the
 * three arguments pass through unchanged.
 */
package unnamed;

/**
 * Timeout and retries of a request (volley's).
 */
public class DefaultRetryPolicy extends com.android.volley.DefaultRetryPolicy {

    public DefaultRetryPolicy(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
        super(initialTimeoutMs, maxNumRetries, backoffMultiplier);
    }
}
