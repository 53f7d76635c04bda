/*
 * Each default forwards to the other, so overriding one makes both names reach it; Request calls
 * onErrorResponse.
 */
package unnamed;

/**
 * Receives the error of a failed request. It has two names for the one call: implement either.
 */
public interface ErrorListener {

    default void onErrorResponse(RequestError error) {
        setError(error);
    }

    default void setError(RequestError error) {
        onErrorResponse(error);
    }
}
