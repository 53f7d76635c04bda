/*
 * Declares four operations that take a GIntent naming the target app and return a boolean for
 * callers to branch on.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * Checks for, installs and starts other apps described by a GIntent.
 */
public interface GInvocationAgent extends GCommon
{
    public boolean isInstalled(GIntent intent);
    public boolean install(GIntent intent);
    public boolean startActivity(GIntent intent);
    public boolean sendBroadcast(GIntent intent);
}
