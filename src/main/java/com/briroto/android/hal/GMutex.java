/*
 * Declares a paired lock, where every block call is matched by an unblock call.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * Lock around a critical section.
 */
public interface GMutex extends GCommon
{
    public void block();
    public void unblock();
}
