/*
 * Declares an error as an int type, an error text, details and an untyped extra parameter.
 */
package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * An error reported by the server or by the network layer.
 */
public interface GServerError extends GCommon {
    public String getError();
    public String getErrorDetails();
    public Object getExtraParam();
    public int getType();
}
