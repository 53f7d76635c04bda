/*
 * Measures distances between positions in two ways: along the earth's surface for WGS84 degrees,
 * or as a flat straight line within any one projection. It also reads the current map-matched GPS
 * position and, when asked, converts it to WGS84 through the engine's projection.
 */
package de.velravik.maptrip.apihelper;

import de.velravik.android.api.Position;
import de.velravik.android.maptripapi.Point;
import de.velravik.android.maptripapi.Projection;
import de.velravik.android.maptripapi.Waypoint;

/**
 * Distances between positions and the current (map-matched) GPS position in either projection.
 */
public class PositionHelper
{
	/**
	 * Mean earth radius used by the haversine formula below.
	 */
	private static final double EARTH_RADIUS_METERS = 6371000.0;

	/**
	 * Great-circle distance in metres between two WGS84 positions (x longitude, y latitude).
	 */
	public static double getWGS84Distance(Position pos1, Position pos2)
	{
		double lat1 = Math.toRadians(pos1.getLatitude());
		double lat2 = Math.toRadians(pos2.getLatitude());
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians(pos2.getLongitude() - pos1.getLongitude());
		// Haversine formula, where a is the squared half-chord. Example: two points one degree of
		// latitude apart on one meridian give dLat 0.017453 rad and a distance of 6371000 ×
		// 0.017453 ≈ 111195 m.
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * EARTH_RADIUS_METERS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/**
	 * @return the current position in internal coordinates, or null without one
	 */
	public static Position getCurrentGpsPositionInternalProj()
	{
		Waypoint wpt = Waypoint.createCurrentGPSPosWaypoint();
		return wpt == null ? null : wpt.getPosition();
	}

	/**
	 * @return the current position in WGS84, or null without one
	 */
	public static Position getCurrentGpsPositionWgsProj()
	{
		// Reuses the internal-projection position, so both getters return null together when there
		// is no current position.
		Position pos = getCurrentGpsPositionInternalProj();
		return pos == null ? null : Projection.internalCoordinatesToWGS84(pos);
	}

	/**
	 * Straight-line distance in the units of the positions' own projection.
	 */
	public static double calcDistance(Position pos1, Position pos2)
	{
		// Both positions must be in the same projection; WGS84 input gives a distance in degrees,
		// not metres. Example: (0,0) to (3,4) gives 5.
		return Math.hypot(pos2.getXCoord() - pos1.getXCoord(), pos2.getYCoord() - pos1.getYCoord());
	}

	public static double calcDistance(Point p1, Point p2)
	{
		return Math.hypot(p2.getXCoord() - p1.getXCoord(), p2.getYCoord() - p1.getYCoord());
	}
}
