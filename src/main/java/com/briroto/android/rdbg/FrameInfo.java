/*
 * Writes the fields of a debugger frame description into a GPrimitive map, one fixed key per
 * setter, and createFrame builds a frame with every field filled. FrameTree.buildFrameTree creates
 * its root frame here and then overwrites the id and url.
 */
package com.briroto.android.rdbg;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class FrameInfo {
    public static void setId(GPrimitive frame, String id) {
        frame.put(Helpers.staticString("id"), id);
    }

    public static void setLoaderId(GPrimitive frame, String loaderId) {
        frame.put(Helpers.staticString("loaderId"), loaderId);
    }

    public static void setMimeType(GPrimitive frame, String mimeType) {
        frame.put(Helpers.staticString("mimeType"), mimeType);
    }

    public static void setUrl(GPrimitive frame, String url) {
        frame.put(Helpers.staticString("url"), url);
    }

    public static void setParentId(GPrimitive frame, String parentId) {
        frame.put(Helpers.staticString("parentId"), parentId);
    }

    public static void setName(GPrimitive frame, String name) {
        frame.put(Helpers.staticString("name"), name);
    }

    public static void setSecurityOrigin(GPrimitive frame, String origin) {
        frame.put(Helpers.staticString("securityOrigin"), origin);
    }

    public static GPrimitive createFrame(String name) {
        GPrimitive frame = CoreFactory.createPrimitive(2);
        // The id is the text of the map's hash code, so two frames get different ids only as far
        // as their hash codes differ.
        setId(frame, Helpers.toString(frame.hashCode()));  // Arbitrary as long as it's unique
        setName(frame, name);
        setUrl(frame, name);  // Just put the name as the URL.
        // Every frame made here gets loader id "0" and an empty mime type.
        setLoaderId(frame, Helpers.staticString("0"));
        setMimeType(frame, Helpers.emptyString());
        setSecurityOrigin(frame, Helpers.staticString("com.briroto.clientapi.rdbg"));
        return frame;
    }
}
