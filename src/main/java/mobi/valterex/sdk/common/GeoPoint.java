/*
 * Holds one parked position and its time, and turns it into an Android Location for distance
 * checks. Its toString is the exact "lat,lon,time" text that ParkingHistory stores and parses
 * back, so changing that format breaks saved histories.
 */
package mobi.valterex.sdk.common;

import android.location.Location;

/**
 * A latitude/longitude pair with the time it was seen, as kept in the parking history.
 */
public class GeoPoint {

    private double latitude;
    private double longitude;
    /**
     * The time is fixed at construction, while latitude and longitude can still be moved through
     * the setters.
     */
    private final long time;

    public GeoPoint(double latitude, double longitude, long time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.time = time;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public long getTime() {
        return time;
    }

    /**
     * Distance in metres.
     */
    public float distanceTo(GeoPoint other) {
        float[] results = new float[1];
        // distanceBetween puts the distance in results[0]; a one-element array is enough because
        // the bearings are not needed.
        Location.distanceBetween(latitude, longitude, other.latitude, other.longitude, results);
        return results[0];
    }

    public float distanceTo(Location location) {
        return toLocation().distanceTo(location);
    }

    public Location toLocation() {
        // A new Location is built on each call, with "history" as its provider name.
        Location location = new Location("history");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        return location;
    }

    @Override
    public String toString() {
        return latitude + "," + longitude + "," + time;
    }
}
