package unnamed;

import com.android.volley.toolbox.BaseHttpStack;

/**
 * Performs the HTTP exchange of a request for {@link BasicNetwork}.
 */
public abstract class HttpStack extends BaseHttpStack {
}
