// Stand-in for the native engine's road network and map matching (libmaptripApi).
package de.velravik.stubs;

import de.velravik.android.api.Position;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The roads of the map data set (mapset/data/routing_geocoder/roads.txt in the data directory:
 * name, speed limit, points) and the geometry the guidance shares: lengths in metres of internal
 * (spherical Mercator) coordinates, bearings, the nearest point of a polyline.
 */
final class MapRoads {

	/** The road list, relative to the data directory. */
	static final String ROADS = "mapset/data/routing_geocoder/roads.txt";
	/** A position farther than this from every road is off road. */
	static final double MATCH_METERS = 30;
	private static final double EARTH_RADIUS = 6378137;

	/** A road of the data set. */
	static final class Road {
		final String name;
		final double speedLimitKmh;
		final List<Position> points = new ArrayList<Position>();

		Road(String name, double speedLimitKmh) {
			this.name = name;
			this.speedLimitKmh = speedLimitKmh;
		}
	}

	/** The point of a polyline nearest to a position. */
	static final class Projected {
		/** Index of the segment's end point. */
		int segmentEnd;
		/** Metres from the polyline's start. */
		double along;
		/** Metres from the position. */
		double distance;
	}

	private static List<Road> roads;
	private static File loadedFrom;

	private MapRoads() {
	}

	/** The roads of the data set the engine was initialised on (none when it has no road list). */
	static synchronized List<Road> roads() {
		File file = ShadowApi.dataFile(ROADS);
		if (file != null && file.equals(loadedFrom))
			return roads;
		roads = new ArrayList<Road>();
		loadedFrom = file;
		if (file == null || !file.isFile())
			return roads;
		try {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				String[] f = line.split(";");
				if (line.startsWith("#") || f.length < 3)
					continue;
				Road road = new Road(f[0].trim(), Double.parseDouble(f[1].trim()));
				for (String point : f[2].trim().split("\\s+")) {
					String[] latLon = point.split(",");
					road.points.add(ShadowProjection.WGS84ToInternalCoordinates(Position.createWGS84Position(
							Double.parseDouble(latLon[0]), Double.parseDouble(latLon[1]))));
				}
				roads.add(road);
			}
		} catch (IOException | RuntimeException e) {
			roads.clear();
		}
		return roads;
	}

	/** The road a position (internal coordinates) lies on, or null off road. */
	static Road match(Position position) {
		Road best = null;
		double bestDistance = MATCH_METERS;
		for (Road road : roads()) {
			Projected p = project(road.points, position, 0);
			if (p != null && p.distance <= bestDistance) {
				best = road;
				bestDistance = p.distance;
			}
		}
		return best;
	}

	/** Metres per internal unit at a position (the Mercator scale). */
	static double scale(Position p) {
		return 1 / Math.cosh(p.getYCoord() / EARTH_RADIUS);
	}

	static double meters(Position a, Position b) {
		return Math.hypot(b.getXCoord() - a.getXCoord(), b.getYCoord() - a.getYCoord())
				* scale(new Position(0, (a.getYCoord() + b.getYCoord()) / 2));
	}

	/** Compass bearing in degrees (0 north, 90 east) from a to b. */
	static double bearing(Position a, Position b) {
		double deg = Math.toDegrees(Math.atan2(b.getXCoord() - a.getXCoord(), b.getYCoord() - a.getYCoord()));
		return deg < 0 ? deg + 360 : deg;
	}

	/** The point a given fraction of the way from a to b. */
	static Position between(Position a, Position b, double fraction) {
		return new Position(a.getXCoord() + (b.getXCoord() - a.getXCoord()) * fraction,
				a.getYCoord() + (b.getYCoord() - a.getYCoord()) * fraction);
	}

	/** Metres from the start of a polyline to each of its points. */
	static double[] along(List<Position> points) {
		double[] along = new double[points.size()];
		for (int i = 1; i < points.size(); i++)
			along[i] = along[i - 1] + meters(points.get(i - 1), points.get(i));
		return along;
	}

	/** The polyline's point nearest to position, on the segments ending at fromEnd or later. */
	static Projected project(List<Position> points, Position position, int fromEnd) {
		double[] along = along(points);
		Projected best = null;
		for (int i = Math.max(1, fromEnd); i < points.size(); i++) {
			Position a = points.get(i - 1), b = points.get(i);
			double dx = b.getXCoord() - a.getXCoord(), dy = b.getYCoord() - a.getYCoord();
			double len2 = dx * dx + dy * dy;
			double t = len2 == 0 ? 0 : ((position.getXCoord() - a.getXCoord()) * dx
					+ (position.getYCoord() - a.getYCoord()) * dy) / len2;
			t = Math.max(0, Math.min(1, t));
			Position foot = between(a, b, t);
			double distance = meters(foot, position);
			if (best == null || distance < best.distance) {
				best = new Projected();
				best.segmentEnd = i;
				best.along = along[i - 1] + t * (along[i] - along[i - 1]);
				best.distance = distance;
			}
		}
		return best;
	}

	/** The point the given metres from the start of a polyline (its end beyond it). */
	static Position pointAt(List<Position> points, double meters) {
		double[] along = along(points);
		for (int i = 1; i < points.size(); i++)
			if (meters <= along[i])
				return along[i] == along[i - 1] ? points.get(i)
						: between(points.get(i - 1), points.get(i), (meters - along[i - 1]) / (along[i] - along[i - 1]));
		return points.get(points.size() - 1);
	}
}
