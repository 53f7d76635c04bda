/*
 * Converts a position from the engine's internal Mercator coordinates to WGS84 by delegating to
 * the engine's Projection class.
 */
package de.velravik.maptrip.apihelper;

import de.velravik.android.api.Position;
import de.velravik.android.maptripapi.Projection;

/**
 * Conversions between the engine's internal (Mercator) projection and WGS84.
 */
public class ProjectionHelper
{
	public static Position getWGS84FromMercator(Position mercator)
	{
		return Projection.internalCoordinatesToWGS84(mercator);
	}
}
