/*
 * Copies every field of volley's response into the SDK's type, so Request subclasses parse an
 * SDK-typed response.
 */
package unnamed;

/**
 * A response as it came from the network: status code, body and headers.
 */
public class NetworkResponse extends com.android.volley.NetworkResponse {

    NetworkResponse(com.android.volley.NetworkResponse response) {
        super(response.statusCode, response.data, response.notModified, response.networkTimeMs, response.allHeaders);
    }
}
