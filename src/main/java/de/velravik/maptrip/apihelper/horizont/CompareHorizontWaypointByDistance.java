/*
 * Orders horizon waypoints by descending distanceToDestination with nulls first: 100 sorts before
 * 50, because compare returns Double.compare(50, 100) = -1.
 */
package de.velravik.maptrip.apihelper.horizont;

import java.util.Comparator;

public class CompareHorizontWaypointByDistance implements Comparator<HorizontWaypoint> {

	@Override
	public int compare(HorizontWaypoint lhs, HorizontWaypoint rhs) {
		if(lhs == null && rhs == null)
			return 0;
		else if(lhs == null)
			return -1;
		else if(rhs == null)
			return 1;
		else
			return Double.compare(rhs.distanceToDestination, lhs.distanceToDestination);
	}
}
