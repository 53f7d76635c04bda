/*
 * Callbacks for a streaming JSON parser: each structural event or value arrives with its nesting
 * depth, and returning false stops parsing.
 */
package com.briroto.android.lib.json;

import com.briroto.android.core.GCommon;

public interface GJsonHandler extends GCommon {
    boolean startObject(int depth);

    boolean endObject(int depth);

    boolean startPair(int depth, String name);

    boolean endPair(int depth);

    boolean startArray(int depth);

    boolean endArray(int depth);

    boolean primitive(int depth, GJsonPrimitive data);

    boolean error(String message);
}
