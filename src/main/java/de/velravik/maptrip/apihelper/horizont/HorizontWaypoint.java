package de.velravik.maptrip.apihelper.horizont;

import de.velravik.android.maptripapi.Waypoint;

/**
 * A Horizont entry that pairs a waypoint with its item type and its distance to the destination.
 */
public class HorizontWaypoint {
    public Waypoint waypoint;
    public HorizontItemType type;
    public double distanceToDestination;
    public String value;
    
    public boolean stopWarning = false;

    public HorizontWaypoint(HorizontItemType t, Waypoint sw, double d, String value) {
        waypoint = sw;
        type = t;
        distanceToDestination = d;
        this.value = value; 
    }

    public HorizontWaypoint(HorizontItemType t, Waypoint sw, double d) {
        this(t, sw, d, "");
    }

    /**
     * Two entries are equal when type and distance match, whatever the waypoint or value. The cast
     * throws for objects of another class, and hashCode is not overridden.
     */
    @Override
    public boolean equals(Object object) {
        if (object == null)
            return false;

        HorizontWaypoint wp = (HorizontWaypoint) object;
        return distanceToDestination == wp.distanceToDestination && type == wp.type;
    }
}
