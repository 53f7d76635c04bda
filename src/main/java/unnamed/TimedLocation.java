/*
 * Mutable pair of a Location and a timestamp. GeofenceManager uses the timestamp as the request id
 * and the location as the circle center.
 */
package unnamed;

import android.location.Location;

public class TimedLocation {

    private Location location;

    private long timestamp;

    public TimedLocation(long timestamp, Location location) {
        this.location = location;
        this.timestamp = timestamp;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
