/*
 * A POST request that appends a payload to tickets. url builds tickets/append_data with an
 * optional ids query, and post serializes the payload to JSON once and caches it. On an "ok"
 * result, process has the server post remember a data-appended event. shouldAdd returns 3 only for
 * another PropertyUpdateRequest with the same ticket ids, where both key tables exist and every
 * key here is also in the other's table; otherwise it returns 0. The three-argument constructor
 * leaves existingKeys null, so such requests always get 0.
 */
package com.briroto.android.lib;

import com.briroto.android.api.BrirotoEvents;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

import java.util.Enumeration;

/*package*/ class PropertyUpdateRequest extends ServerRequest
{
    public PropertyUpdateRequest(GBrirotoPrivate briroto, String ids, GPrimitive payload)
    {
        // Save info
        _briroto = briroto;
        ticketIds = ids;

        this.payload = payload;

        // Allocate response holder
        response = new EchoResponse();
        result = response;
    }

    public PropertyUpdateRequest(GBrirotoPrivate briroto, String ids, GPrimitive payload, GHashtable<String, GPrimitive> existingKeys)
    {
        // Save info
        _briroto = briroto;
        ticketIds = ids;

        this.payload = payload;
        this.existingKeys = existingKeys;

        // Allocate response holder
        response = new EchoResponse();
        result = response;
    }

    public int shouldAdd(GApiEndpoint endpoint)
    {
        // Only replace existing endpoint of the same type
        if (endpoint instanceof PropertyUpdateRequest)
        {
            PropertyUpdateRequest pur = (PropertyUpdateRequest)endpoint;
            if (!Helpers.safeEquals(ticketIds, pur.ticketIds))
            {
                // Ticket ids are compared null-safely; different ids give 0.
                return 0;
            }
            else if (existingKeys == null || pur.existingKeys == null)
            {
                // A request lacking existingKeys on either side gives 0.
                return 0;
            }
            // Example: with keys {x} here and {x,y} there the result is 3, but {x,y} here against
            // {x} there gives 0 because y is missing.
            for (Enumeration<String> keys = existingKeys.keys(); keys.hasMoreElements(); )
            {
                String k = keys.nextElement();
                if (!pur.existingKeys.containsKey(k))
                {
                    return 0;
                }
            }
        }
        else
        {
            return 0;
        }

        // Reached only after the type, ids and keys all matched.
        return 3;
    }

    public boolean url(StringBuilder sb)
    {
        // Add URL path fragment
        sb.append("tickets/append_data");

        boolean spec = false;
        // An empty ticketIds leaves out the query and makes url return false; otherwise the ids
        // string is appended as given.
        if (!Helpers.isEmpty(ticketIds))
        {
            spec = true;
            sb.append("?ids=");
            sb.append(ticketIds);
        }

        // Return if we have specific ticket list
        return spec;
    }

    public int methodType()
    {
        return TYPE_POST;
    }

    public String post()
    {
        // After the first call, the cached string is returned even if the payload has changed
        // since. The size hint is 128 characters per payload entry, so 4 entries start at 512.
        if (!Helpers.isEmpty(cachedPost))
        {
            return cachedPost;
        }

        // Return all data in the data holder dictionary
        cachedPost = JsonSerializer.toString(payload, payload.size() * 128);
        return cachedPost;
    }

    public boolean process()
    {
        // By default, everything worked
        boolean res = true;

        // Any other result makes process return false and records no event.
        if (response.result.equals("ok"))
        {
            // Remember events with the server post
            _briroto.getServerPost().rememberEvents(BrirotoEvents.PLATFORM_DATA_APPENDED);
        }
        else
        {
            // Processing failed
            res = false;
        }

        // All done
        return res;
    }

    public void cancel()
    {
        // Recreate response
        response = new EchoResponse();
        // cachedPost is left as it is, so a resend posts the same body.
        result = response;
    }

    protected GBrirotoPrivate _briroto;
    protected String ticketIds;
    protected GPrimitive payload;
    protected EchoResponse response;
    protected GHashtable<String, GPrimitive> existingKeys;
    private String cachedPost;
}
