/*
 * Reads an echo reply into fields inherited from JsonHandler. Each primitive goes by its context
 * number and currentKey into result, _time, error or errorDetail, and ending an object in context
 * 1 pops this handler off handlerStack. EchoRequest.process then compares result with "ok".
 */
package com.briroto.android.lib;

import com.briroto.android.lib.json.GJsonPrimitive;

class EchoResponse extends JsonHandler {

    ////////////////////////////////////////////////////////////////////////////
    // JsonHandler Members
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean primitive(int primitiveContext, GJsonPrimitive primitive) {
        // Switch on context
        switch (primitiveContext) {
            // Context 1 keeps only the "result" key and skips any other key.
            case 1:
                // Process based on name
                if (currentKey.equals("result")) {
                    result = primitive.ownString(true);
                }
                break;

            // Context 2 reads time as a number and the two error keys as strings.
            case 2:
                // Process based on name
                if (currentKey.equals("time")) {
                    _time = primitive.getLong();
                } else
                if (currentKey.equals("error")) {
                    error = primitive.ownString(true);
                } else
                if (currentKey.equals("error_detail")) {
                    errorDetail = primitive.ownString(true);
                }
                break;
        }

        return true;
    }

    @Override
    public boolean endObject(int endObjectContext) {
        // Switch on context
        switch (endObjectContext) {
            // Only context 1 pops the handler.
            case 1:
                // Pop handler
                handlerStack.popHandler();
                break;
        }

        return true;
    }
}
