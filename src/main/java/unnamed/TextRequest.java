/*
 * Fetches a URL and passes the response body, decoded as text, to a listener. parseNetworkResponse
 * decodes the bytes with the charset named in the response headers and falls back to the platform
 * default charset if that name is unsupported; deliverResponse then hands the string to
 * listener.setResult.
 */
package unnamed;

import com.android.volley.Request.Method;

import java.io.UnsupportedEncodingException;

public class TextRequest extends Request {

  private final ResponseListener listener;

  @Override
  protected void deliverResponse(Object response) {
    deliverText((String) response);
  }

  public TextRequest(int method, String url,
      ResponseListener listener, ErrorListener errorListener) {
    super(method, url, errorListener);
    this.listener = listener;
  }

  public TextRequest(String url, ResponseListener listener,
      ErrorListener errorListener) {
    this(Method.GET, url, listener, errorListener);
  }

  protected void deliverText(String response) {
    listener.setResult(response);
  }

  @Override
  protected Response parseNetworkResponse(NetworkResponse response) {
    String parsed;
    try {
      parsed = new String(response.data, HttpHeaderParser
          .parseCharset(response.headers));
    } catch (UnsupportedEncodingException e) {
      parsed = new String(response.data);
    }
    return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
  }
}
