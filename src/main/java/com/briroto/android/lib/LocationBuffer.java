package com.briroto.android.lib;

import com.briroto.android.api.GTrack;
import com.briroto.android.core.GList;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GLinkedList;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * Time-ordered list of locations. add rejects anything older than the newest accepted time, while
 * addCore and decode append without checks.
 */
class LocationBuffer implements GTrackPrivate
{
    public static final int SOURCE_NONE = 0;

    //  Local data.
    private GLinkedList<GLocation> locations;
    /**
     * Null until merge or setNewLocations sets it.
     */
    private GLinkedList<GLocation> newLocations;
    private long lastTime;
    private int source;
    private int distance;

    //  Constructor.
    public LocationBuffer()
    {
        locations = new GLinkedList<GLocation>();
        lastTime = 0;
        source = SOURCE_NONE;
        distance = 0;
    }

    public LocationBuffer(int src)
    {
        locations = new GLinkedList<GLocation>();
        lastTime = 0;
        source = src;
        distance = 0;
    }

    //  Interface functions.
    public int length()
    {
        return locations.size();
    }

    public GList<GLocation> getLocations()
    {
        return locations;
    }

    public GList<GLocation> getNewLocations()
    {
        return newLocations;
    }

    public int getDistance()
    {
        return distance;
    }

    public void addCore(GLocation loc)
    {
        locations.addLast(loc);
    }

    /**
     * Keeps nothing and returns false when horizon is not positive or loc is older than lastTime.
     * Equal timestamps are accepted.
     */
    public boolean add(GLocation loc, long horizon)
    {
        boolean updated = false;

        //  If there's no time horizon, throw out this data.
        if (horizon > 0)
        {
            //  Only accept locations that are not older than the last one.
            long locationTime = loc.getTime();
            if (locationTime >= lastTime)
            {
                lastTime = locationTime;

                //  Add the location to the set.
                locations.addLast(loc);
                updated = true;
            }
        }

        //  All done.
        return updated;
    }

    /**
     * Casts other to LocationBuffer. newLocations shares that buffer's list rather than a copy.
     * Entries older than this buffer's lastTime are skipped, yet stay in newLocations.
     */
    public void merge(GTrack other, long horizon)
    {
        //  Save the new locations.
        newLocations = ((LocationBuffer)other).locations;

        //  Merge in the locations.
        Enumeration<GLocation> e = newLocations.elements();
        while (e.hasMoreElements())
        {
            add(e.nextElement(), horizon);
        }
    }

    /**
     * Drops front entries whose age reaches the limit, which is horizon, or 0 with forceAll. With
     * now 10000 and horizon 3000, a fix at 7000 (age 3000) is removed and one at 7001 (age 2999)
     * stops the loop. The loop stops at the first kept entry, so everything behind it stays too.
     */
    public boolean trim(long now, boolean forceAll, long horizon)
    {
        boolean trimmed = false;
        while (!locations.isEmpty())
        {
            //  Figure out how old this location is.
            long locationTime = locations.getFirst().getTime();
            // A future timestamp gets age -1, which is below any limit including 0, so it is
            // always kept.
            long age = now >= locationTime ? (now - locationTime) : -1;

            //  Always keep locations in the future.
            if (age < (forceAll ? 0 : horizon))
            {
                break;
            }

            //  This location is outside the time horizon. Discard it, check the next one.
            locations.removeFirst();

            //  Data has been trimmed.
            trimmed = true;
        }
        return trimmed;
    }

    public GLinkedList<GLocation> getLocationsRaw()
    {
        return locations;
    }

    public GLinkedList<GLocation> getNewLocationsRaw()
    {
        return newLocations;
    }

    public void setLocations(GLinkedList<GLocation> list)
    {
        locations = list;
    }

    public void setNewLocations(GLinkedList<GLocation> list)
    {
        newLocations = list;
    }

    public void setSource(int src)
    {
        source = src;
    }

    public int getSource()
    {
        return source;
    }

    public void setDistance(int totalMeters)
    {
        distance = totalMeters;
    }

    /**
     * Sums distances between consecutive points. With fewer than two points the previous distance
     * is left as is. The float total is truncated, so 1234.9 m becomes 1234.
     */
    public void calculateDistance()
    {
        if (locations.size() < 2)
        {
            return;
        }

        float numMeters = 0.0f;
        Enumeration<GLocation> e = locations.elements();
        GLocation last = e.nextElement();
        while (e.hasMoreElements())
        {
            GLocation loc = e.nextElement();
            numMeters = loc.distanceTo(last) + numMeters;
            last = loc;
        }

        distance = (int)numMeters;
    }

    //  Encoding and decoding functions.
    public void encode(GPrimitive data, int level)
    {
        GPrimitive locationList = new Primitive(1);

        Enumeration<GLocation> e = locations.elements();
        while (e.hasMoreElements())
        {
            //  Encode the current location to a DICT.
            GLocationPrivate loc = (GLocationPrivate)e.nextElement();
            GPrimitive item = new Primitive(2);
            loc.encode(item, level);

            //  Add the encoded location to the array.
            locationList.put(item);
        }

        //  Add the encoded locations to the output.
        data.put(Helpers.staticString("locs"), locationList);
    }

    /**
     * Appends to the existing list and leaves lastTime unchanged, so a later add still compares
     * against the old lastTime.
     */
    public void decode(GPrimitive data)
    {
        GPrimitive locationList = data.get(Helpers.staticString("locs"));
        if (null != locationList)
        {
            //  Iterate through all of the encoded locations.
            int count = locationList.size();
            for (int i = 0; i < count; ++i)
            {
                //  Decode this location and store it away.
                GPrimitive item = locationList.get(i);
                GLocationPrivate location = new Location();
                location.decode(item);
                locations.addLast(location);
            }
        }
    }
}
