/*
 * Volley's ByteArrayPool in the SDK's package; sizeLimit is passed on unchanged.
 */
package unnamed;

/**
 * Pool of byte buffers for reuse (volley's).
 */
public class ByteArrayPool extends com.android.volley.toolbox.ByteArrayPool {

    public ByteArrayPool(int sizeLimit) {
        super(sizeLimit);
    }
}
