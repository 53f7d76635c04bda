// Stand-in for the native engine's polygons (libmaptripApi) in maptripapi.Polygon.
package de.velravik.stubs;

import de.velravik.android.api.Position;
import de.velravik.android.api.internal.IteratorImpl;
import de.velravik.android.maptripapi.Point;
import de.velravik.android.maptripapi.Polygon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * A polygon is the list of its points in the {@link HandleTable}, each point its integer
 * internal coordinates ({@link ShadowPoint}), with the attributes the engine gives it (a route
 * leg's length, speeds); an attribute not given is "" or 0.
 */
@Implements(value = Polygon.class, isInAndroidSdk = false)
public class ShadowPolygon {

	@RealObject
	private Polygon realPolygon;

	/** A polygon's state: its points and attributes. */
	static final class Shape extends ArrayList<int[]> {
		final Map<String, Object> attributes = new HashMap<String, Object>();
	}

	/** A polygon's state for the given positions (internal coordinates, rounded). */
	static Shape of(List<Position> positions) {
		Shape points = new Shape();
		for (Position p : positions)
			points.add(new int[] { (int) Math.round(p.getXCoord()), (int) Math.round(p.getYCoord()) });
		return points;
	}

	private Object attribute(String name) {
		Shape shape = HandleTable.of(realPolygon, Shape.class);
		return shape == null ? null : shape.attributes.get(name);
	}

	@Implementation
	protected double getAttributeAsDouble(String name) {
		Object value = attribute(name);
		return value instanceof Number ? ((Number) value).doubleValue() : 0;
	}

	@Implementation
	protected int getAttributeAsInt(String name) {
		return (int) Math.round(getAttributeAsDouble(name));
	}

	@Implementation
	protected String getAttributeAsString(String name) {
		Object value = attribute(name);
		return value == null ? "" : value.toString();
	}

	@Implementation
	protected Iterable<Point> getPoints() {
		@SuppressWarnings("unchecked")
		List<int[]> points = HandleTable.of(realPolygon, List.class);
		return new IteratorImpl<Point>(HandleTable.iterator(points == null ? new ArrayList<int[]>() : points), Point.class);
	}
}
