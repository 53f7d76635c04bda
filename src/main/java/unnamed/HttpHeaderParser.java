package unnamed;

/**
 * Charset and cache headers of a response, as volley reads them.
 */
public class HttpHeaderParser extends com.android.volley.toolbox.HttpHeaderParser {
}
