/*
 * Loads a drawable from a filename.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GDrawable;

public interface GDrawableLoader extends GCommon
{
    public GDrawable load(String filename);
}
