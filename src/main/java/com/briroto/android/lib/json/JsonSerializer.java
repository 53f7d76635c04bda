/*
 * Converts between GPrimitive values and JSON text: toString has JsonEncoder append to a
 * StringBuilder sized by reserveBytes, and toPrimitive parses with a new JsonParser and
 * JsonEventHandler and returns the handler's root.
 */
package com.briroto.android.lib.json;

import com.briroto.android.core.GPrimitive;

public class JsonSerializer {
    
    public static String toString(GPrimitive primitive) {
        return toString(primitive, 1024);
    }

    public static String toString(GPrimitive primitive, int reserveBytes) {
        StringBuilder result = new StringBuilder(reserveBytes);
        JsonEncoder.encode(result, primitive);
        return result.toString();
    }

    public static GPrimitive toPrimitive(String data) {
        // create parser and unwrapper handler
        GJsonParser parser = new JsonParser();
        JsonEventHandler handler = new JsonEventHandler(parser, 1);
        parser.pushHandler(handler);

        // parse json data and unwrap object
        parser.parse(data);

        // clear engine (for correct deinitialization
        parser.clearStack();
        return handler.getRoot();
    }
}
