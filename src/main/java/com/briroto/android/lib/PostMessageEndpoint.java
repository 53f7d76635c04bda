/*
 * Sends a JSON message to a user's post_message path as a POST. When the reply echoes "ok", it
 * records the platform-data-appended event on the server post. The body is serialized lazily on
 * the first call to post and cached in _postString. Later calls reuse it until that string is
 * empty. cancel swaps in a fresh EchoResponse, so a retry starts parsing from a clean response.
 */
package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

class PostMessageEndpoint extends ApiEndpointBase
{
    /**
     * Constructor.
     */
    public PostMessageEndpoint(GBrirotoPrivate briroto, String userId, GPrimitive message)
    {
        _briroto = briroto;
        _userId = userId;
        _message = message;
        _postString = null;
        _response = new EchoResponse();
        _responseHandler = _response;
    }

    public boolean url(StringBuilder url)
    {
        url.append("users/");
        url.append(_userId);
        url.append("/post_message");
        // Returns false because no query parameters are appended, only the user-specific path.
        return false;
    }

    public int methodType()
    {
        return ServerRequest.TYPE_POST;
    }

    public boolean process()
    {
        // _response.result holds the echoed status string. Anything other than "ok" makes process
        // report failure without recording the event.
        if (_response.result.equals("ok"))
        {
            GServerPost post = _briroto.getServerPost();
            post.rememberEvents(BrirotoEvents.PLATFORM_DATA_APPENDED);

            return true;
        }

        return false;
    }

    public String post()
    {
        // Reuses the body already built. A null or empty cached string causes the message to be
        // serialized again.
        if (!Helpers.isEmpty(_postString))
        {
            return _postString;
        }

        // Serialization happens on the first call to post, not in the constructor, and the string
        // is kept for later calls.
        _postString = JsonSerializer.toString(_message, 1024);
        return _postString;
    }

    public void cancel()
    {
        // Replaces the handler, so a resend does not see a partly parsed echo. _responseHandler is
        // reset too, keeping the base class in step with _response.
        _response = new EchoResponse();
        _responseHandler = _response;
    }

    private GBrirotoPrivate _briroto;

    private GPrimitive _message;

    private EchoResponse _response;

    private String _userId;

    private String _postString;
}
