/*
 * Groups a queue of GeoPoints into ParkingClusters using greedy first-fit. Each point joins the
 * first existing cluster whose current center lies within MAX_CLUSTER_DISTANCE; otherwise it seeds
 * a new OTHER cluster. Clusters that end with fewer than MIN_CLUSTER_SIZE points are discarded.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Queue;

import mobi.valterex.sdk.common.GeoPoint;

public class ClusterBuilder {

    public static final int MAX_CLUSTER_DISTANCE = 300;
    public static final int MIN_CLUSTER_SIZE = 3;

    public static ArrayList buildClusters(Queue geoPoints) {

        ArrayList clusterList = new ArrayList<>();

        // Null or empty input returns a new empty list.
        if (geoPoints == null || geoPoints.size() < 1)
            return new ArrayList<>();

        for (GeoPoint geoPoint : (Queue<GeoPoint>) geoPoints) {
            boolean inRadius = false;

            for (ParkingCluster cluster : (ArrayList<ParkingCluster>) clusterList) {
                // Clusters are tried in creation order, so the result depends on the queue's
                // iteration order.
                if (cluster.addLocation(geoPoint, geoPoint.getTime())) {
                    inRadius = true;
                    break;
                }
            }

            if (!inRadius) {
                clusterList.add(new ParkingCluster(ClusterType.OTHER, geoPoint));
            }
        }

        ArrayList filteredClusters = new ArrayList();
        for (ParkingCluster cluster : (ArrayList<ParkingCluster>) clusterList) {
            if (cluster.getLocationCount() >= MIN_CLUSTER_SIZE) {
                filteredClusters.add(cluster);
            }
        }

        return filteredClusters;
    }
}
