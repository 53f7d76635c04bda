package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * Public view of the social network manager (no public members).
 */
public interface GSocialManager extends GCommon {
}
