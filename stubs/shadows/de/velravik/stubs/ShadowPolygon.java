// Stand-in for the native engine's polygons (libmaptripApi) in maptripapi.Polygon.
package de.velravik.stubs;

import de.velravik.android.api.Position;
import de.velravik.android.api.internal.IteratorImpl;
import de.velravik.android.maptripapi.Point;
import de.velravik.android.maptripapi.Polygon;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * A polygon is the list of its points in the {@link HandleTable}, each point its integer
 * internal coordinates ({@link ShadowPoint}).
 */
@Implements(value = Polygon.class, isInAndroidSdk = false)
public class ShadowPolygon {

	@RealObject
	private Polygon realPolygon;

	/** A polygon's state for the given positions (internal coordinates, rounded). */
	static List<int[]> of(List<Position> positions) {
		List<int[]> points = new ArrayList<int[]>();
		for (Position p : positions)
			points.add(new int[] { (int) Math.round(p.getXCoord()), (int) Math.round(p.getYCoord()) });
		return points;
	}

	@Implementation
	protected Iterable<Point> getPoints() {
		@SuppressWarnings("unchecked")
		List<int[]> points = HandleTable.of(realPolygon, List.class);
		return new IteratorImpl<Point>(HandleTable.iterator(points == null ? new ArrayList<int[]>() : points), Point.class);
	}
}
