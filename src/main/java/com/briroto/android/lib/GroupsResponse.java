/*
 * Reads a groups reply. Result, time and error values go into inherited JsonHandler members by
 * context number and currentKey, and each context-3 primitive is appended to groupIds in arrival
 * order. When an object in context 1 ends, the handler pops itself off handlerStack.
 * GroupsRequest.process then walks groupIds and creates a group for each id not yet known.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.GVector;
import com.briroto.android.lib.json.GJsonPrimitive;

class GroupsResponse extends JsonHandler {

    ////////////////////////////////////////////////////////////////////////////
    // Members
    ////////////////////////////////////////////////////////////////////////////

    public GVector<String> groupIds = new GVector<String>();

    ////////////////////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////////////////////

    public GroupsResponse() {}

    ////////////////////////////////////////////////////////////////////////////
    // JsonHandler Members
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean primitive(int primitiveContext, GJsonPrimitive primitive)
    {
        // Switch on context
        switch (primitiveContext) {
            case 1: {
                // Process based on name
                if (currentKey.equals("result")) {
                    result = primitive.ownString(true);
                }
                break;
            }

            case 2: {
                // Process based on name
                if (currentKey.equals("time")) {
                    _time = primitive.getLong();
                } else if (currentKey.equals("error")) {
                    error = primitive.ownString(true);
                } else if (currentKey.equals("error_detail")) {
                    errorDetail = primitive.ownString(true);
                }
                break;
            }

            // Context 3 ignores currentKey, so every value there is added, duplicates included.
            // GroupsRequest creates a group only when findGroupByGroupId returns null, so ids
            // ["a","a"] add one group. An empty list leads it to call checkServerSyncComplete.
            case 3: {
                // Group id's
                groupIds.addElement(primitive.ownString(true));

                break;
            }
        }

        // Continue parsing
        return true;
    }

    @Override
    public boolean endObject(int endObjectContext)
    {
        // Switch on context
        switch (endObjectContext) {
            // Only context 1 pops the handler.
            case 1: {
                // Pop handler
                handlerStack.popHandler();
                break;
            }
        }

        return true;
    }
}
