/*
 * Decodes an encoded polyline string into a track of locations. Each character is worth its code
 * minus 63. The low 5 bits of that value carry data, and bit 0x20 means another character follows.
 * The low bit of the assembled number gives the sign. The numbers are deltas, added to running
 * latitude and longitude sums and scaled by 1e-5.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;

class PolylineDecoder
{
    //=========================================================================
    // Private Methods
    //=========================================================================

    private PolylineDecoder()
    {
    }

    //=========================================================================
    // Public Methods
    //=========================================================================

    public static GTrackPrivate decodePolyline(String polyline)
    {
        GTrackPrivate track = null;

        if(!Helpers.isEmpty(polyline))
        {
            LocationBuffer buffer = new LocationBuffer(1);

            // Get the length of the polyline string
            int len = polyline.length(), index = 0;
            char[] data = polyline.toCharArray();
            int lat = 0, lng = 0;

            // Decode bytestream into an array of points
            while(index < len)
            {
                // Parse next coordinate in array (latitude)
                int result = 0;
                int shift = 0;
                int b;
                do
                {
                    b = data[index++];
                    // Skip the second character of an escaped backslash
                    if((b == 92) && (index < len) && (data[index] == 92))
                    {
                        index++;
                    }

                    b -= 63;
                    result |= (b & 0x1F) << shift;
                    shift += 5;
                } while(b >= 0x20 && index < len);
                // Example: 'A' gives result 2 and a step of +1; '@' gives result 1 and a step of
                // ~0, which is -1. Each step is 0.00001 degrees.
                lat += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

                // When the string ends right after a latitude, no point is added for it.
                if(index >= len)
                {
                    break;
                }

                // Parse next coordinate in array (longitude)
                result = 0;
                shift = 0;
                do
                {
                    b = data[index++];
                    // Skip the second character of an escaped backslash
                    if((b == 92) && (index < len) && (data[index] == 92))
                    {
                        index++;
                    }

                    b -= 63;
                    result |= (b & 0x1F) << shift;
                    shift += 5;
                } while(b >= 0x20 && index < len);

                // A longitude cut off while the continuation bit is still set stops decoding
                // without adding that point.
                if(b >= 0x20)
                {
                    break;
                }
                lng += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

                // Example: running sums 3850000 and -12020000 give the point (38.5, -120.2).
                Location point = new Location(0L, lat / 100000.0, lng / 100000.0,
                                                 Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN);
                buffer.addCore(point);
            }

            // Returns null, not an empty track, when no point was decoded.
            if(buffer.length() != 0)
            {
                track = buffer;
            }
        }

        return track;
    }
}
