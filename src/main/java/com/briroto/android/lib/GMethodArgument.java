/*
 * Declares a method argument as a name, an int type and a string value.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

/**
 * A named and typed argument of a method.
 */
public interface GMethodArgument extends GCommon
{
    String getName();
    int getType();
    String getValue();
}
