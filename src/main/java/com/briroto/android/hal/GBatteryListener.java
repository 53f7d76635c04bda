/*
 * Callback that receives the battery level together with the plugged and present flags in one
 * call.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * Told the battery level and whether it is plugged in and present.
 */
public interface GBatteryListener extends GCommon
{
    public void updateStatus(int level, boolean plugged, boolean present);
}
