/*
 * Implementers supply the two onResponse methods; onSuccess and onFailure only forward to them, so
 * callers may use either name.
 */
package unnamed;

import org.json.JSONObject;

/**
 * Answer of a server call that a caller waits for: the response or the error's status code.
 */
public interface ValidationCallback {

    void onResponseSuccess(JSONObject response);

    /**
     * @param errorCode HTTP status, or -1 / -2 when there was none
     */
    void onResponseFailure(int errorCode, String reason);

    default void onSuccess(JSONObject response) {
        onResponseSuccess(response);
    }

    default void onFailure(int errorCode, String reason) {
        onResponseFailure(errorCode, reason);
    }
}
