/*
 * add unwraps the SDK Request to its volleyRequest; volley's own add overloads stay available for
 * volley requests.
 */
package unnamed;

/**
 * Queue that runs the SDK's requests on worker threads and delivers their answers on the main
 * thread (volley's).
 */
public class RequestQueue extends com.android.volley.RequestQueue {

    public RequestQueue(DiskCache cache, BasicNetwork network) {
        super(cache, network);
    }

    public void add(Request request) {
        add(request.volleyRequest);
    }
}
