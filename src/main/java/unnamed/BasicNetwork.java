/*
 * Volley's BasicNetwork, built from the SDK's HttpStack type; it adds no behaviour.
 */
package unnamed;

/**
 * Runs requests over an {@link HttpStack}, with retries (volley's network).
 */
public class BasicNetwork extends com.android.volley.toolbox.BasicNetwork {

    public BasicNetwork(HttpStack stack) {
        super(stack);
    }
}
