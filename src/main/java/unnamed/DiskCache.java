/*
 * Volley's DiskBasedCache in the SDK's package; the one-argument form keeps volley's default size
 * limit, and the other sets the limit in bytes.
 */
package unnamed;

import com.android.volley.toolbox.DiskBasedCache;

import java.io.File;

/**
 * Response cache in a directory (volley's).
 */
public class DiskCache extends DiskBasedCache {

    public DiskCache(File rootDirectory) {
        super(rootDirectory);
    }

    public DiskCache(File rootDirectory, int maxCacheSizeInBytes) {
        super(rootDirectory, maxCacheSizeInBytes);
    }
}
