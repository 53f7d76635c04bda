package unnamed;

import android.content.Context;

import java.io.File;

public class QueueFactory {
  /** Default on-disk cache directory. */
  private static final String CACHE_DIR_NAME = "ValteRex_Volley";

  /**
   * Creates a default instance of the worker pool and calls {@link RequestQueue#start()} on it.
   *
   * @param context A {@link Context} to use for creating the cache dir.
   * @param stack An {@link HttpStack} to use for the network, or null for default.
   * @param maxDiskCacheBytes the maximum size of the disk cache, in bytes. Use -1 for default size.
   * @return A started {@link RequestQueue} instance.
   */
  public static RequestQueue newQueue(final Context context,
      final HttpStack stack, final int maxDiskCacheBytes) {
    // The disk cache lives in a subdirectory of the app's cache directory.
    final File cacheDir = new File(context.getCacheDir(), CACHE_DIR_NAME);

    HttpStack httpStack = stack;
    // A caller-supplied stack is used as is; only null picks the default stack.
    if (httpStack == null) {
      httpStack = new HurlStack();
    }

    final BasicNetwork network =
        new BasicNetwork(httpStack);

    RequestQueue queue;
    // Any value of -1 or below selects DiskCache's own default size; 0 and above are passed
    // through as the limit.
    if (maxDiskCacheBytes <= -1) {
      // No maximum size specified
      queue = new RequestQueue(new DiskCache(cacheDir),
          network);
    } else {
      // Disk cache size specified
      queue = new RequestQueue(new DiskCache(
          cacheDir, maxDiskCacheBytes),
          network);
    }
    
    // The queue is returned already started.
    queue.start();

    return queue;
  }

  /**
   * Creates a default instance of the worker pool and calls {@link RequestQueue#start()}
   * on it.
   *
   * @param context A {@link Context} to use for creating the cache dir.
   * @param maxDiskCacheBytes the maximum size of the disk cache, in bytes. Use -1 for default size.
   * @return A started {@link RequestQueue} instance.
   */
  public static RequestQueue newQueue(final Context context,
      final int maxDiskCacheBytes) {
    // A null stack means the stack is chosen by API level.
    return newQueue(context, null, maxDiskCacheBytes);
  }

  /**
   * Creates a default instance of the worker pool and calls {@link RequestQueue#start()} on it.
   *
   * @param context A {@link Context} to use for creating the cache dir.
   * @return A started {@link RequestQueue} instance.
   */
  public static RequestQueue newQueue(final Context context,
      final HttpStack stack) {
    return newQueue(context, stack, -1);
  }

  /**
   * Creates a default instance of the worker pool and calls {@link RequestQueue#start()} on it.
   *
   * @param context A {@link Context} to use for creating the cache dir.
   * @return A started {@link RequestQueue} instance.
   */
  public static RequestQueue newQueue(Context context) {
    // The cast selects the HttpStack overload; null stack and -1 cache size pick both defaults.
    return newQueue(context, (HttpStack) null);
  }
}
