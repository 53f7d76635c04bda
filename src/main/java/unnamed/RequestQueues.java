/*
 * Static entry point only: the private constructor blocks instances, and QueueFactory.newQueue
 * builds the queue.
 */
package unnamed;

import android.content.Context;

/**
 * Makes the request queue of the server calls.
 */
public final class RequestQueues {

    private RequestQueues() {
    }

    /**
     * @return a started queue with the default HTTP stack and disk cache
     */
    public static RequestQueue newRequestQueue(Context context) {
        return QueueFactory.newQueue(context);
    }
}
