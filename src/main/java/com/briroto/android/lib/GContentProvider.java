/*
 * Content source addressed by URI: isMatches tells whether it serves a GUri, and load returns the
 * content for it.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

public interface GContentProvider extends GCommon
{
    public boolean isMatches(GUri uri);
    public GCommon load(GUri uri);
    public void stop();
}
