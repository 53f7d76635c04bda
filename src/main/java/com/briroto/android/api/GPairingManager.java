package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * Public view of the pairing manager (no public members).
 */
public interface GPairingManager extends GCommon {
}
