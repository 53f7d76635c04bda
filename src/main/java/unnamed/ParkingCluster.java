/*
 * Holds a group of nearby GeoPoints with a center (the midpoint of their bounding box), a lazily
 * computed centroid (the mean position), and counts of weekday morning, evening and other visits
 * that decide its type. PARKING and MAP clusters keep no location list and use the seed point as
 * both center and centroid. Every other type starts with the seed point, has its type recomputed
 * from the counts, and grows through addLocation.
 */
package unnamed;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;

import mobi.valterex.sdk.common.GeoPoint;

public class ParkingCluster {

    /**
     * Non-final statics that ClusterType reads once, when it initializes.
     */
    public static float PARKING_RADIUS = 0.05f;
    public static float MAP_RADIUS = 0.05f;


    private ClusterType type;

    private ArrayList locations;

    private GeoPoint center;

    private GeoPoint centroid;

    private int morningCount;

    private int eveningCount;

    private int otherCount;


    public ParkingCluster(ClusterType type, GeoPoint geoPoint) {
        this.type = type;
        // The center is a copy, so updateBounds can move it without altering the seed point.
        this.center = new GeoPoint(geoPoint.getLatitude(), geoPoint.getLongitude(), geoPoint.getTime());
        this.locations = null;

        if (type != ClusterType.PARKING && type != ClusterType.MAP) {
            this.locations = new ArrayList();
            this.locations.add(geoPoint);
            countTimeBucket(geoPoint.getTime());
            // The constructor's type argument is overwritten here: a seed recorded at 9:00 on a
            // weekday sets morningCount to 1 and the type to HOME.
            updateType();
        } else {
            this.centroid = this.center;
        }
    }

    /**
     * The distance check uses the current center, which shifts after every add, so membership
     * depends on insertion order. The time bucket is taken from referenceTimeStamp rather than
     * from the point itself.
     */
    public boolean addLocation(GeoPoint geoPoint, long referenceTimeStamp) {
        boolean added = false;
        // add to this cluster only if within MAX_CLUSTER_DISTANCE, else return false
        if (center.distanceTo(geoPoint) <= ClusterBuilder.MAX_CLUSTER_DISTANCE) {
            locations.add(geoPoint);
            updateBounds();
            added = true;
            countTimeBucket(referenceTimeStamp);
            updateType();
        }
        return added;
    }

    /**
     * Sets the center to the midpoint of the bounding box, not the mean: latitudes 10, 10 and 12
     * give 11, not 10.67.
     */
    private void updateBounds() {

        GeoPoint temp = (GeoPoint) locations.get(0);

        LatLng southwest = new LatLng(temp.getLatitude(), temp.getLongitude());
        LatLng northeast = new LatLng(temp.getLatitude(), temp.getLongitude());
        for (GeoPoint geoPoint : (ArrayList<GeoPoint>) locations) {
            southwest = new LatLng(
                    Math.min(southwest.latitude, geoPoint.getLatitude()),
                    Math.min(southwest.longitude, geoPoint.getLongitude()));
            northeast = new LatLng(
                    Math.max(northeast.latitude, geoPoint.getLatitude()),
                    Math.max(northeast.longitude, geoPoint.getLongitude()));
        }

        double startLatitude = southwest.latitude;
        double startLongitude = southwest.longitude;
        double endLatitude = northeast.latitude - southwest.latitude;
        double endLongitude = northeast.longitude - southwest.longitude;

        double latDelta = endLatitude / 2;
        double longDelta = endLongitude / 2;

        startLatitude += latDelta;
        startLongitude += longDelta;

        center.setLatitude(startLatitude);
        center.setLongitude(startLongitude);
    }

    /**
     * Computed once and cached, so points added afterwards do not change it. lnAv sums latitudes
     * and is passed as the first constructor argument.
     */
    public GeoPoint getCentroid() {
        if (centroid != null)
            return centroid;

        double lnAv = 0;
        double latAv = 0;
        for (GeoPoint geoPoint : (ArrayList<GeoPoint>) locations) {
            lnAv += geoPoint.getLatitude();
            latAv += geoPoint.getLongitude();
        }

        centroid = new GeoPoint(lnAv / locations.size(), latAv / locations.size(), System.currentTimeMillis());

        return centroid;
    }

    /**
     * Weekend timestamps are not counted at all. Hours 8 to 11 inclusive count as morning (11:59
     * is morning, 12:00 is other) and 18 to 21 as evening, read in the device's default time zone.
     */
    private void countTimeBucket(long timeStamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeStamp);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        // dont count in weekends
        if (dayOfWeek != Calendar.SUNDAY && dayOfWeek != Calendar.SATURDAY) {
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            if (hour >= 8 && hour <= 11) {
                morningCount++;
            } else if (hour >= 18 && hour <= 21) {
                eveningCount++;
            } else {
                otherCount++;
            }
        }
    }

    public LatLng getCentroidLatLng() {
        if (centroid != null) {
            return new LatLng(centroid.getLatitude(), centroid.getLongitude());
        } else {
            GeoPoint center = getCentroid();
            return new LatLng(center.getLatitude(), center.getLongitude());
        }
    }

    public int getLocationCount() {
        return this.locations.size();
    }

    public LatLng getCenterLatLng() {
        return new LatLng(center.getLatitude(), center.getLongitude());
    }

    public ArrayList getLocations() {
        return locations;
    }

    /**
     * A bucket must strictly exceed both others: morning 2 and evening 2 gives OTHER. On a PARKING
     * or MAP cluster all counts are zero, so calling this sets OTHER.
     */
    public void updateType() {
        if (this.morningCount > this.eveningCount && this.morningCount > this.otherCount)
            this.type = ClusterType.HOME;
        else if (this.eveningCount > this.morningCount && this.eveningCount > this.otherCount)
            this.type = ClusterType.WORK;
        else
            this.type = ClusterType.OTHER;
    }

    public float getRadius() {
        return type.getRadius();
    }

    @Override
    public String toString() {
        return "ClusterItem [mLocations=" + (locations != null ? locations.toString() : "null") + ", mCenterPoint="
                + center + "]";
    }
}
