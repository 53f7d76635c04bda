/*
 * Declares a lookup that turns SDK-side indexes into Android resource ids for drawables and
 * strings.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * Maps the SDK's drawable and string indexes to resource ids.
 */
public interface GResourceGateway extends GCommon
{
    public int getDrawable(int index);
    public int getString(int index);
}
