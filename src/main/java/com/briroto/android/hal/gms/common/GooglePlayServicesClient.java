package com.briroto.android.hal.gms.common;

/**
 * Base type for the versioned gms6 and gms7 client wrappers.
 */
public class GooglePlayServicesClient
{
}
