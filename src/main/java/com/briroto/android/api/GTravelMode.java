/*
 * Declares a travel mode as an int code with free-form GPrimitive settings, persisted through
 * encode and decode and compared with isEqual.
 */
package com.briroto.android.api;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

/**
 * The travel mode of a ticket (driving, walking, ...) with its settings.
 */
public interface GTravelMode extends GCommon {
    public int getMode();
    public GPrimitive getSettings();
    public void decode(GPrimitive data);
    public void encode(GPrimitive data, int level);
    public boolean isEqual(GCommon item);
}
