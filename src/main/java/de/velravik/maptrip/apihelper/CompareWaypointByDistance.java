/*
 * Sorts waypoints nearest first by their distance to one fixed reference position.
 */
package de.velravik.maptrip.apihelper;

import de.velravik.android.api.Position;
import de.velravik.android.maptripapi.Waypoint;

import java.util.Comparator;

/**
 * Orders waypoints by their distance to a reference position given in the same projection.
 */
public class CompareWaypointByDistance implements Comparator<Waypoint>
{
	private Position reference;

	public CompareWaypointByDistance(Position reference)
	{
		this.reference = reference;
	}

	@Override
	public int compare(Waypoint lhs, Waypoint rhs)
	{
		// Both distances are computed again on every comparison, so a sort calls calcDistance
		// twice per comparison.
		return Double.compare(PositionHelper.calcDistance(reference, lhs.getPosition()),
				PositionHelper.calcDistance(reference, rhs.getPosition()));
	}
}
