package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

/**
 * A list of people (no public members).
 */
public interface GPersonList extends GCommon
{
}
