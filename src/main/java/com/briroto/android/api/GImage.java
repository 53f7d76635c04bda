/*
 * Declares an image as an event sink that gives its content as a GDrawable, alongside its URL, a
 * state code and explicit load and unload calls.
 */
package com.briroto.android.api;

import com.briroto.android.core.GDrawable;

/**
 * An image (avatar, snapshot, icon) that is loaded from its URL or the cache on demand.
 */
public interface GImage extends GEventSink {
    public GDrawable getDrawable();
    public int getState();
    public String getUrl();
    public boolean load();
    public boolean unload();
}
