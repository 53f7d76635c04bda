/*
 * Abstract holder of an integer error code for the version-specific subclasses.
 */
package com.briroto.android.hal.gms.common;

/**
 * Version-neutral connection result; the gms6 and gms7 wrappers read the library object.
 */
public abstract class ConnectionResult
{
    public abstract int getErrorCode();
}
