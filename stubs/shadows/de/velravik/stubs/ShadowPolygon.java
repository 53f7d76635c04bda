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
 * internal coordinates ({@link ShadowPoint}); a route element also has attributes.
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

	/** A route element: its points and attributes (e.g. LENGTH, SPEED; see {@link ShadowTraffic}). */
	static final class Element extends ArrayList<int[]> {
		final Map<String, String> attributes = new HashMap<String, String>();

		Element(List<int[]> points) {
			super(points);
		}
	}

	/** An attribute of a route element, "" for none. */
	@Implementation
	protected String getAttributeAsString(String name) {
		Element element = HandleTable.of(realPolygon, Element.class);
		String value = element == null ? null : element.attributes.get(name);
		return value == null ? "" : value;
	}

	@Implementation
	protected double getAttributeAsDouble(String name) {
		String value = getAttributeAsString(name);
		return value.isEmpty() ? 0 : Double.parseDouble(value);
	}

	@Implementation
	protected int getAttributeAsInt(String name) {
		return (int) getAttributeAsDouble(name);
	}

	@Implementation
	protected Iterable<Point> getPoints() {
		@SuppressWarnings("unchecked")
		List<int[]> points = HandleTable.of(realPolygon, List.class);
		return new IteratorImpl<Point>(HandleTable.iterator(points == null ? new ArrayList<int[]>() : points), Point.class);
	}
}
