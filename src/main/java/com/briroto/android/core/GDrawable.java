package com.briroto.android.core;

/**
 * Platform-neutral image handle.
 */
public interface GDrawable extends GCommon
{
}
