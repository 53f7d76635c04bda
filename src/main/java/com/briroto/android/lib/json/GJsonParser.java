/*
 * Handler stack that can also parse a JSON string, driving the pushed handlers.
 */
package com.briroto.android.lib.json;

public interface GJsonParser extends GJsonHandlerStack {
    boolean parse(String data);
}
