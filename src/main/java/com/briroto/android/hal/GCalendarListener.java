/*
 * The listener both receives change notices and supplies the lookback and duration that bound the
 * snapshot a provider loads.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GCommon;

/**
 * Told when the calendar changes; gives the snapshot window to load.
 */
public interface GCalendarListener extends GCommon
{
    public long getSnapshotLookback();
    public long getSnapshotDuration();
    public void calendarChanged(GCalendarProvider provider);
}
