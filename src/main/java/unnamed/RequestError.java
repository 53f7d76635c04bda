/*
 * Keeps volley's network response, if there is one, and records the original error as the cause,
 * so its type can still be read.
 */
package unnamed;

import com.android.volley.VolleyError;

/**
 * A failed request: its cause is volley's error, {@link #networkResponse} the answer if one came.
 */
public class RequestError extends VolleyError {

    RequestError(VolleyError cause) {
        super(cause.networkResponse);
        initCause(cause);
    }
}
