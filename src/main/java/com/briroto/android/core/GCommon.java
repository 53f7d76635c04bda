package com.briroto.android.core;

/**
 * Common root of the SDK's object interfaces; it declares no members.
 */
public interface GCommon
{
}
