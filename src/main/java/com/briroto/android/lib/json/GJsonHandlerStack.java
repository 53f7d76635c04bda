/*
 * Stack of JSON handlers, each with its own depth baseline, plus a separate stack of data objects.
 */
package com.briroto.android.lib.json;

import com.briroto.android.core.GCommon;

public interface GJsonHandlerStack extends GCommon {
    void pushHandler(GJsonHandler handler);

    void pushHandler(GJsonHandler handler, int baseDepth);

    void popHandler();

    void pushData(GCommon data);

    void popData();

    GCommon topData();

    void clearStack();
}
