/*
 * Decodes a delta-encoded array of location arrays into the track of the ticket held by a
 * TicketUpdateData. Each inner array at depth 4 supplies up to eight numbers. primitive adds each
 * number to the value in the same slot of the previous entry. endArray then builds a Location from
 * those values and appends it to the track. The handler pops itself when the array at its starting
 * depth closes.
 */
package com.briroto.android.lib;

import com.briroto.android.lib.json.GJsonHandlerStack;
import com.briroto.android.lib.json.GJsonPrimitive;
import com.briroto.android.lib.json.JsonHandlerBasic;
import com.briroto.android.lib.json.JsonPrimitiveCore;

class TrackLocationHandler extends JsonHandlerBasic
{
    private TicketUpdateData updateData;
    private int arrayLevel;
    private GJsonHandlerStack handlerStack;
    private int index;
    private long[] values;
    /**
     * Running totals per slot that persist across entries, so each entry's numbers are offsets
     * from the last entry. For example, entries [1000, 52000000] then [5, 100] give time 1005 and
     * latitude 52.0001.
     */
    private long[] lastValues;
    private GTrackPrivate track;

    public TrackLocationHandler(GJsonHandlerStack handlerStack, int level, TicketUpdateData updateData)
    {
        values = new long[8];
        lastValues = new long[8];
        this.handlerStack = handlerStack;
        arrayLevel = level;
        this.updateData = updateData;
        track = (GTrackPrivate) this.updateData.ticket.getTrack();
        index = 0;
        for (int ii = 0; ii < 8; ++ii)
        {
            lastValues[ii] = 0;
        }
    }

    @Override
    public boolean primitive(int level, GJsonPrimitive primitive)
    {
        // Values are deltas against the previous entry; a null entry marks an unknown value
        if (index >= values.length)
        {
            // Values beyond the eighth in one entry are ignored.
            return true;
        }
        if (JsonPrimitiveCore.PRIMITIVE_NULL == primitive.getType())
        {
            values[index] = 268435455L;
            // A null stores the marker value and resets that slot's running total, so the next
            // number in the slot counts from zero.
            lastValues[index] = 0;
            ++index;
        }
        else
        {
            long value = lastValues[index] + primitive.getLong();
            values[index] = value;
            lastValues[index] = value;
            ++index;
        }
        return true;
    }

    @Override
    public boolean startArray(int level)
    {
        // Every array start resets filling to slot zero, so each entry fills its own slots from
        // the beginning.
        index = 0;
        return true;
    }

    @Override
    public boolean endArray(int level)
    {
        if (4 == level)
        {
            // Missing trailing slots also get the marker. Slots 1 and 2 are divided by 1e6 and
            // slot 3 by 100, and slots 3 to 7 become NaN when they hold the marker.
            while (index < 8)
            {
                values[index] = 268435455L;
                ++index;
            }
            Location location = new Location(
                    values[0],
                    ((double)values[1]) / 1e6,
                    ((double)values[2]) / 1e6,
                    (268435455L == values[3]) ? Float.NaN : ((float)values[3]) / 100,
                    (268435455L == values[4]) ? Float.NaN : values[4],
                    (268435455L == values[5]) ? Float.NaN : values[5],
                    (268435455L == values[6]) ? Float.NaN : values[6],
                    (268435455L == values[7]) ? Float.NaN : values[7]);
            track.addCore(location);
        }
        else if (arrayLevel == level)
        {
            handlerStack.popHandler();
        }
        return true;
    }
}
