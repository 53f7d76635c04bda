package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * Public view of the place search engine (no public members).
 */
public interface GPlaceSearchEngine extends GCommon {
}
