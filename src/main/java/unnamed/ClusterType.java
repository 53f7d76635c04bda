/*
 * Cluster categories, each carrying a radius. OTHER, HOME and WORK use 0.01, while PARKING and MAP
 * copy ParkingCluster's static radii when this enum initializes.
 */
package unnamed;

public enum ClusterType {

    OTHER(0.01f),
    HOME(0.01f),
    WORK(0.01f),
    PARKING(ParkingCluster.PARKING_RADIUS),
    MAP(ParkingCluster.MAP_RADIUS);

    /**
     * An unknown name throws IllegalArgumentException.
     */
    public static ClusterType fromName(String type) {
        return ClusterType.valueOf(ClusterType.class, type);
    }

    public static ClusterType[] copyValues() {
        return ClusterType.values().clone();
    }

    private final float radius;

    ClusterType(float radius) {
        this.radius = radius;
    }

    public float getRadius() {
        return radius;
    }
}
