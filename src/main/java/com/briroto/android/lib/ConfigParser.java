/*
 * A JSON event handler for the config response. startPair records the current key, and primitive
 * stores the top-level result plus the second-level settings, time and error fields into fields
 * that ConfigEndpoint reads. When the invite_urls key appears at depth 2, a JsonEventHandler is
 * pushed onto the shared handler stack to collect that value. When a depth-2 object later closes,
 * each string in that handler's root becomes a key of supportedServers. Closing the depth-1 object
 * pops this handler off the stack.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonPrimitive;
import com.briroto.android.lib.json.JsonEventHandler;

/*package*/ class ConfigParser extends JsonHandler
{
    public ConfigParser()
    {
        // No invites handler until the invites key is seen
        invitesParser = null;
    }

    public boolean startPair(int depth, String name)
    {
        // Remember key
        currentKey = name;

        // Start invites handler if needed
        if ((2 == depth) && (currentKey.equals("invite_urls")))
        {
            // The sub-handler gets the shared stack and the current depth. Its reference is kept
            // so that endObject can read its root afterwards.
            invitesParser = new JsonEventHandler(handlerStack, depth);
            handlerStack.pushHandler(invitesParser);
        }

        // Do not end the response
        return true;
    }

    public boolean primitive(int depth, GJsonPrimitive value)
    {
        // See if this is the result value
        switch (depth)
        {
            case 1:
                // Depth 1 carries only the result string. Keys at depth 3 or deeper are ignored,
                // so a nested key with the same name cannot overwrite these values.
                if (currentKey.equals("result"))
                {
                    result = value.ownString(true);
                }
                break;
            case 2:
                if (currentKey.equals("max_ticket_duration"))
                {
                    // Numbers are kept as longs, and 0 stays the "not sent" marker that
                    // ConfigEndpoint checks.
                    maxTicketDuration = value.getLong();
                }
                else if (currentKey.equals("post_rate_period"))
                {
                    postRatePeriod = value.getLong();
                }
                else if (currentKey.equals("max_name_length"))
                {
                    maxNicknameLength = value.getLong();
                }
                else if (currentKey.equals("logging_url"))
                {
                    logUrl = value.ownString(true);
                }
                else if (currentKey.equals("time"))
                {
                    // _time is an inherited field, set here only from a depth-2 key.
                    _time = value.getLong();
                }
                else if (currentKey.equals("error"))
                {
                    error = value.ownString(true);
                }
                else if (currentKey.equals("error_detail"))
                {
                    errorDetail = value.ownString(true);
                }
                break;
        }
        return true;
    }

    public boolean endObject(int depth)
    {
        switch (depth)
        {
            case 1:
                // Closing the outermost object ends this response, so the handler removes itself
                // from the shared stack.
                handlerStack.popHandler();
                break;
            case 2:
                // Runs each time a depth-2 object closes once invite_urls has been seen,
                // rebuilding supportedServers from scratch.
                if (null != invitesParser)
                {
                    // Create the supported servers dictionary
                    supportedServers = new Primitive(2);

                    // Add all the supported invite servers to the dictionary
                    GPrimitive servers = invitesParser.getRoot();
                    int count = servers.size();
                    for (int ii=0; ii<count; ++ii)
                    {
                        String server = servers.getString(ii);
                        // Each root element is read as a string and stored as a key with value 0.
                        // For example, a root holding two server strings yields two entries.
                        supportedServers.put(server, 0L);
                    }
                }
            // The depth-2 case has no break and falls through to here, which only breaks.
            default:
                break;
        }
        return true;
    }

    // Values returned by server
    public long maxTicketDuration = 0;
    /**
     * Each numeric setting keeps its 0 default when its key is absent. logUrl starts empty, and
     * supportedServers stays null without invite_urls.
     */
    public long postRatePeriod = 0;
    public long maxNicknameLength = 0;
    public String logUrl = Helpers.emptyString();
    public GPrimitive supportedServers;

    // Invite URLs parser
    private JsonEventHandler invitesParser;
}
