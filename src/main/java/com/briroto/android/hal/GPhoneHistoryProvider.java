/*
 * Declares a call-log reader whose results are shaped by a lookback set beforehand and returned as
 * GInvite entries.
 */
package com.briroto.android.hal;

import com.briroto.android.api.GInvite;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

/**
 * Reads recent calls from the phone's call log.
 */
public interface GPhoneHistoryProvider extends GCommon
{
    public void setLookback(long lookback);
    public GArray<GInvite> getCallLog();
}
