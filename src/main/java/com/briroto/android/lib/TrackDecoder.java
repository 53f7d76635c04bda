/*
 * Converts tracks to and from text made of lat,lng pairs. Each pair holds whole micro-degree
 * deltas from the previous point, and the first pair is relative to 0,0. encodeTrack writes pairs
 * separated by spaces. decodeTrack reads them back with a JSON tokenizer, summing the deltas and
 * dividing by 1e6.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GTrack;
import com.briroto.android.core.GLocation;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonToken;
import com.briroto.android.lib.json.JsonTokener;

import java.util.Enumeration;

class TrackDecoder
{
    //=========================================================================
    // Public Methods
    //=========================================================================

    public static String encodeTrack(GTrack track)
    {
        String ret = null;
        if(track != null)
        {
            int length = track.length();
            // A null track and an empty track both give null, not an empty string.
            if(length != 0)
            {
                StringBuilder sb = new StringBuilder(length * 20);
                int i = 0;
                double lastLat = 0.0;
                double lastLng = 0.0;
                Enumeration<GLocation> vIter = track.getLocations().elements();
                while(vIter.hasMoreElements())
                {
                    GLocation loc = vIter.nextElement();
                    double lat = loc.getLatitude();
                    // Both the previous and the current value are truncated to whole micro-degrees
                    // before subtracting, so summing the deltas rebuilds each truncated value
                    // exactly. Example: (1.5, 2.5) then (1.75, 2.5) give 1500000,2500000 250000,0.
                    sb.append((int)(1000000 * lat) - (int)(1000000 * lastLat));
                    sb.append(',');

                    double lng = loc.getLongitude();
                    sb.append((int)(1000000 * lng) - (int)(1000000 * lastLng));

                    // No separator is written after the last point.
                    if(i != (length - 1))
                    {
                        sb.append(' ');
                    }

                    lastLat = lat;
                    lastLng = lng;
                    ++i;
                }
                ret = sb.toString();
            }
        }

        return ret;
    }

    public static GTrack decodeTrack(String str)
    {
        GTrack track = null;

        if(!Helpers.isEmpty(str))
        {
            LocationBuffer buffer = new LocationBuffer();
            JsonTokener tokener = new JsonTokener();
            // The token is fetched once and read after every readToken; the code relies on
            // readToken updating this same object.
            JsonToken token = tokener.getToken();

            double lat = 0.0;
            double lng = 0.0;

            int len = str.length();
            char[] buf = str.toCharArray();

            tokener.init(buf, 0, len);
            tokener.readToken();
            // The loop ends only through a break, at the first token that doesn't fit the pattern.
            do
            {
                // 7 is an integer token, 8 a floating point token
                if(token._type == 7)
                {
                    // Deltas may be integers or decimals; both are added to a double running sum.
                    lat += Helpers.toLong(new String(buf, token._start, token._end - token._start));
                }
                else if(token._type == 8)
                {
                    lat += Helpers.toDouble(new String(buf, token._start, token._end - token._start));
                }
                else
                {
                    break;
                }

                tokener.readToken();

                // 12 is a comma token
                if(token._type != 12)
                {
                    // Without a comma after the latitude, decoding stops and that point is not
                    // added.
                    break;
                }

                tokener.readToken();

                if(token._type == 7)
                {
                    lng += Helpers.toLong(new String(buf, token._start, token._end - token._start));
                }
                else if(token._type == 8)
                {
                    lng += Helpers.toDouble(new String(buf, token._start, token._end - token._start));
                }
                else
                {
                    break;
                }

                tokener.readToken();

                // A comma after the longitude introduces a third number, which is read past and
                // ignored. Otherwise the token already read is the next point's latitude.
                if(token._type == 12)
                {
                    tokener.readToken();
                    if(token._type == 7 ||
                       token._type == 8)
                    {
                        tokener.readToken();
                    }
                    else
                    {
                        break;
                    }
                }

                // Example: deltas 1500000,2500000 then 250000,0 give (1.5, 2.5) and (1.75, 2.5).
                Location loc = new Location(0L, lat / 1000000.0, lng / 1000000.0, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN);
                buffer.addCore(loc);
            } while(true);

            // A non-empty string always yields a track, even one with no points, while
            // PolylineDecoder returns null in that case.
            track = buffer;
        }

        return track;
    }
}
