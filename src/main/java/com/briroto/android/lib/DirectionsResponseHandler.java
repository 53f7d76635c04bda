/*
 * A streaming JSON handler that picks the travel time, distance and encoded overview polyline out
 * of a directions response while the parser walks it. startPair records the current key and sets a
 * flag on a duration, distance or overview_polyline pair. primitive then reads the matching value
 * or points field while that flag is set. The getters are read once parsing has finished.
 */
package com.briroto.android.lib;

import com.briroto.android.lib.json.GJsonPrimitive;
import com.briroto.android.lib.json.JsonHandlerBasic;

class DirectionsResponseHandler extends JsonHandlerBasic
{
    //=========================================================================
    // Private Members
    //=========================================================================

    private String currentKey;
    private boolean inDuration;
    private boolean inDistance;
    private boolean inPoints;
    private long eta;
    private int distance;
    /**
     * Null until a points value is decoded. It also stays null when that string is empty or holds
     * no whole point.
     */
    private GTrackPrivate polyline;

    //=========================================================================
    // Constructors
    //=========================================================================

    public DirectionsResponseHandler()
    {
        inDuration = false;
        inDistance = false;
        inPoints = false;
        eta = 0;
        distance = 0;
    }

    //=========================================================================
    // Public Methods
    //=========================================================================

    public long getEta()
    {
        return eta;
    }

    public int getDistance()
    {
        return distance;
    }

    public GTrackPrivate getPolyline()
    {
        return polyline;
    }

    //=========================================================================
    // JsonHandlerBasic
    //=========================================================================

    @Override
    public boolean startPair(int type, String name)
    {
        currentKey = name;
        // Only a type 3 pair can set the polyline flag, and only type 5 pairs set the duration or
        // distance flags.
        if(3 == type)
        {
            if(currentKey.equals("overview_polyline"))
            {
                inPoints = true;
            }
        }
        else if(5 == type)
        {
            if(currentKey.equals("duration"))
            {
                inDuration = true;
            }
            else if(currentKey.equals("distance"))
            {
                inDistance = true;
            }
        }
        return true;
    }

    @Override
    public boolean endPair(int type)
    {
        currentKey = null;
        return true;
    }

    @Override
    public boolean primitive(int type, GJsonPrimitive data)
    {
        // Duration arrives in seconds and is kept in milliseconds, so 125 gives an eta of 125000.
        // The flag is cleared after the first value, but a later duration pair sets it again and
        // overwrites eta.
        if(inDuration && currentKey.equals("value"))
        {
            // in seconds
            eta = data.getLong() * 1000;
            inDuration = false;
        }
        else if(inDistance && currentKey.equals("value"))
        {
            distance =  (int)data.getLong();
            inDistance = false;
        }
        else if(inPoints && currentKey.equals("points"))
        {
            // inPoints is never cleared, so each later points field replaces the polyline.
            polyline = PolylineDecoder.decodePolyline(data.getString(true));
        }

        return true;
    }
}
