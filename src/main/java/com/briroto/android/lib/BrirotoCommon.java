package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

/**
 * A GCommon that holds a Briroto reference and adds no behaviour of its own.
 */
class BrirotoCommon implements GCommon
{
    public BrirotoCommon(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
    }

    private GBrirotoPrivate _briroto;
}
