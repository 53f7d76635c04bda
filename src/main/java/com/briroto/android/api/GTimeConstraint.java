/*
 * Declares a time window that writes itself into a GPrimitive with flags and offers a boolean
 * validate check.
 */
package com.briroto.android.api;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

/**
 * A time window in which a trigger may fire.
 */
public interface GTimeConstraint extends GCommon {
    public void encode(GPrimitive dst, int flags);
    public boolean validate();
}
