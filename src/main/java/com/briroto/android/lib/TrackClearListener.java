package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;

class TrackClearListener implements GEventListener
{
    public TrackClearListener(GTrackPrivate track)
    {
        _track = track;
    }

    /**
     * Only the raw location list is cleared; the listener runs for reason 65538 with bit 0x2000
     * set.
     */
    public void eventsOccurred(GBriroto briroto, int reason, int eventCode, Object extra)
    {
        // Clear the raw locations of the track when this event is reported.
        if ((65538 == reason) && ((eventCode & 0x2000) != 0))
        {
            _track.getLocationsRaw().clear();
        }
    }

    private GTrackPrivate _track;
}
