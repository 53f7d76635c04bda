/*
 * As in ErrorListener, each default forwards to the other; JsonRequest calls setResult, so either
 * override is reached.
 */
package unnamed;

/**
 * Receives the parsed response of a request. It has two names for the one call: implement either.
 */
public interface ResponseListener {

    default void onResponse(Object response) {
        setResult(response);
    }

    default void setResult(Object response) {
        onResponse(response);
    }
}
