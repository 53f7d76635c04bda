package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

/**
 * A notification of the server (title, body and actions).
 */
public interface GNotification extends GCommon
{
}
