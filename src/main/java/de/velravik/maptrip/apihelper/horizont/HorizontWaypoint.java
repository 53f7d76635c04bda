package de.velravik.maptrip.apihelper.horizont;

import de.velravik.android.maptripapi.Waypoint;

/**
 * Holds one Horizont entry: a waypoint with its item type, its distance to the destination and an
 * optional text value, plus a stopWarning flag that starts false.
 */
public class HorizontWaypoint {
    public Waypoint waypoint;
    public HorizontItemType type;
    public double distanceToDestination;
    public String value;
    
    public boolean stopWarning = false;

    public HorizontWaypoint(HorizontItemType itemType, Waypoint wpt, double distance, String value) {
        waypoint = wpt;
        type = itemType;
        distanceToDestination = distance;
        this.value = value; 
    }

    public HorizontWaypoint(HorizontItemType itemType, Waypoint wpt, double distance) {
        this(itemType, wpt, distance, "");
    }

    @Override
    public boolean equals(Object object) {
        if (object == null)
            return false;

        HorizontWaypoint wp = (HorizontWaypoint) object;
        // Only distance and type are compared, so entries with different waypoints or values at
        // the same distance count as equal.
        return distanceToDestination == wp.distanceToDestination && type == wp.type;
    }
}
