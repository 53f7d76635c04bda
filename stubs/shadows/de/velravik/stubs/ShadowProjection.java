// Stand-in for the native engine's coordinate conversions (libmaptripApi) in maptripapi.Projection.
package de.velravik.stubs;

import de.velravik.android.api.Position;
import de.velravik.android.maptripapi.Projection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The stand-in's internal coordinates are spherical Mercator metres (x east, y north). A Position
 * carries no mark of its kind: one within 180 / 90 of 0 is WGS84 degrees (longitude, latitude),
 * as internal metres it would lie within 200 m of 0° N 0° E, at sea.
 */
@Implements(value = Projection.class, isInAndroidSdk = false)
public class ShadowProjection {

	private static final double EARTH_RADIUS = 6378137;

	@Implementation
	protected static Position WGS84ToInternalCoordinates(Position wgs84) {
		if (wgs84 == null)
			return null;
		double lat = Math.toRadians(wgs84.getLatitude());
		return new Position(EARTH_RADIUS * Math.toRadians(wgs84.getLongitude()),
				EARTH_RADIUS * Math.log(Math.tan(Math.PI / 4 + lat / 2)));
	}

	/** A position of either kind in internal coordinates. */
	static Position internal(Position position) {
		return Math.abs(position.getXCoord()) <= 180 && Math.abs(position.getYCoord()) <= 90
				? WGS84ToInternalCoordinates(position) : position;
	}

	@Implementation
	protected static Position internalCoordinatesToWGS84(Position internal) {
		if (internal == null)
			return null;
		return Position.createWGS84Position(
				Math.toDegrees(2 * Math.atan(Math.exp(internal.getYCoord() / EARTH_RADIUS)) - Math.PI / 2),
				Math.toDegrees(internal.getXCoord() / EARTH_RADIUS));
	}
}
