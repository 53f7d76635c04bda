// Stand-in for the native engine's waypoints (libmaptripApi) in maptripapi.Waypoint.
package de.velravik.stubs;

import de.velravik.android.api.Position;
import de.velravik.android.api.internal.IteratorImpl;
import de.velravik.android.maptripapi.PoiCategory;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.RoutingMode;
import de.velravik.android.maptripapi.enums.WptOption;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * A waypoint's address parts, name, favourite tag, position (internal coordinates), options, via
 * radius, user attributes, list index, initial routing mode and, for a POI found, its category and
 * distance, kept in the {@link HandleTable}; the current GPS position is the last fix the app
 * passed to the engine (its waypoint is at the engine's empty 0/0 before the first). Route files (GPX,
 * itinerary files, NMEA logs) give waypoints that know the file's points (a reference route
 * follows them).
 */
@Implements(value = Waypoint.class, isInAndroidSdk = false)
public class ShadowWaypoint {

	/** A waypoint's state. */
	static final class State {
		final Map<String, String> text = new HashMap<String, String>();
		final Map<String, String> userAttributes = new HashMap<String, String>();
		final Set<WptOption> options = EnumSet.noneOf(WptOption.class);
		Position position;
		/** Radius (km) within which a via point counts as passed; 0 for a stop. */
		double viaPointRadius;
		/** Index in the engine list (e.g. of a geocoder level) the waypoint came from. */
		int iterationIndex;
		/** A POI's category ({@link ShadowPoiCategory.Category}), null for other waypoints. */
		Object poiCategory;
		/** Distance (m) from the point of the search that found the waypoint. */
		double distance;
		RoutingMode initialRoutingMode = RoutingMode.STANDARD;
		/** The points of the route file the waypoint was read from, else null. */
		List<Position> track;

		State copy() {
			State copy = new State();
			copy.text.putAll(text);
			copy.userAttributes.putAll(userAttributes);
			copy.options.addAll(options);
			copy.position = position;
			copy.viaPointRadius = viaPointRadius;
			copy.iterationIndex = iterationIndex;
			copy.poiCategory = poiCategory;
			copy.distance = distance;
			copy.initialRoutingMode = initialRoutingMode;
			copy.track = track;
			return copy;
		}
	}

	private static Position currentGpsPosition;

	@RealObject
	private Waypoint realWaypoint;

	/** The last GPS fix, in internal coordinates. */
	static synchronized void setCurrentGpsPosition(Position internal) {
		currentGpsPosition = internal;
	}

	/** The current position's waypoint; before the first GPS fix it is at the engine's empty 0/0. */
	@Implementation
	protected static synchronized Waypoint createCurrentGPSPosWaypoint() {
		State state = new State();
		state.position = currentGpsPosition == null ? new Position(0, 0) : currentGpsPosition;
		state.options.add(WptOption.GPS_POSITION);
		return ReflectionHelpers.callConstructor(Waypoint.class, ClassParameter.from(int.class, HandleTable.add(state)));
	}

	@Implementation
	protected static int create() {
		return HandleTable.add(new State());
	}

	@Implementation
	protected static int createAddressWaypoint(String country, String city, String district, String zip,
			String street, String houseNo) {
		State state = new State();
		state.text.put("country", country);
		state.text.put("city", city);
		state.text.put("district", district);
		state.text.put("zip", zip);
		state.text.put("street", street);
		state.text.put("houseNo", houseNo);
		return HandleTable.add(state);
	}

	@Implementation
	protected static int clone(Waypoint source) {
		State state = HandleTable.of(source, State.class);
		return HandleTable.add(state == null ? new State() : state.copy());
	}

	private State state() {
		State state = HandleTable.of(realWaypoint, State.class);
		return state == null ? new State() : state;
	}

	private String get(String part) {
		synchronized (HandleTable.class) {
			String value = state().text.get(part);
			return value == null ? "" : value;
		}
	}

	private ApiError set(String part, String value) {
		synchronized (HandleTable.class) {
			state().text.put(part, value);
		}
		return ApiError.OK;
	}

	@Implementation
	protected String getCountry() {
		return get("country");
	}

	@Implementation
	protected ApiError setCountry(String value) {
		return set("country", value);
	}

	@Implementation
	protected String getCity() {
		return get("city");
	}

	@Implementation
	protected ApiError setCity(String value) {
		return set("city", value);
	}

	@Implementation
	protected String getDistrict() {
		return get("district");
	}

	@Implementation
	protected ApiError setDistrict(String value) {
		return set("district", value);
	}

	@Implementation
	protected String getZIP() {
		return get("zip");
	}

	@Implementation
	protected ApiError setZIP(String value) {
		return set("zip", value);
	}

	@Implementation
	protected String getStreet() {
		return get("street");
	}

	@Implementation
	protected ApiError setStreet(String value) {
		return set("street", value);
	}

	@Implementation
	protected String getHouseNo() {
		return get("houseNo");
	}

	@Implementation
	protected ApiError setHouseNo(String value) {
		return set("houseNo", value);
	}

	@Implementation
	protected String getName() {
		return get("name");
	}

	@Implementation
	protected ApiError setName(String value) {
		return set("name", value);
	}

	@Implementation
	protected Position getPositionNative() {
		synchronized (HandleTable.class) {
			Position position = state().position;
			return position == null ? null : new Position(position.getXCoord(), position.getYCoord());
		}
	}

	@Implementation
	protected ApiError setPosition(Position position) {
		synchronized (HandleTable.class) {
			state().position = position == null ? null : new Position(position.getXCoord(), position.getYCoord());
		}
		return ApiError.OK;
	}

	@Implementation
	protected String getFavoriteTag() {
		return get("favoriteTag");
	}

	@Implementation
	protected ApiError setFavoriteTag(String value) {
		return set("favoriteTag", value);
	}

	@Implementation
	protected String getPoiName() {
		return getName();
	}

	/** The icon set, else the icon of the POI's category. */
	@Implementation
	protected String getPoiIcon() {
		synchronized (HandleTable.class) {
			String icon = state().text.get("poiIcon");
			Object category = state().poiCategory;
			return icon != null ? icon : category == null ? "" : ((ShadowPoiCategory.Category) category).iconPath;
		}
	}

	@Implementation
	protected ApiError setPoiIcon(String file) {
		return set("poiIcon", file);
	}

	@Implementation
	protected PoiCategory getPoiCategory() {
		synchronized (HandleTable.class) {
			return ShadowPoiCategory.wrap((ShadowPoiCategory.Category) state().poiCategory);
		}
	}

	@Implementation
	protected double getDistance() {
		synchronized (HandleTable.class) {
			return state().distance;
		}
	}

	@Implementation
	protected int getIterationIndex() {
		synchronized (HandleTable.class) {
			return state().iterationIndex;
		}
	}

	/** An attribute never set is empty, as the address parts are. */
	@Implementation
	protected String getUserAttribute(String key) {
		synchronized (HandleTable.class) {
			String value = state().userAttributes.get(key);
			return value == null ? "" : value;
		}
	}

	@Implementation
	protected ApiError setUserAttribute(String key, String value) {
		synchronized (HandleTable.class) {
			state().userAttributes.put(key, value);
		}
		return ApiError.OK;
	}

	@Implementation
	protected boolean getOption(WptOption option) {
		synchronized (HandleTable.class) {
			return state().options.contains(option);
		}
	}

	@Implementation
	protected boolean setOption(WptOption option, boolean enable) {
		synchronized (HandleTable.class) {
			return enable ? state().options.add(option) : state().options.remove(option);
		}
	}

	@Implementation
	protected RoutingMode getInitialRoutingMode() {
		synchronized (HandleTable.class) {
			return state().initialRoutingMode;
		}
	}

	@Implementation
	protected ApiError setInitialRoutingMode(RoutingMode mode) {
		if (mode == null)
			return ApiError.WRONG_PARAM;
		synchronized (HandleTable.class) {
			state().initialRoutingMode = mode;
		}
		return ApiError.OK;
	}

	@Implementation
	protected double getViaPointRadius() {
		synchronized (HandleTable.class) {
			return state().viaPointRadius;
		}
	}

	@Implementation
	protected ApiError setViaPointRadius(double radiusKm) {
		if (radiusKm < 0)
			return ApiError.WRONG_PARAM;
		synchronized (HandleTable.class) {
			state().viaPointRadius = radiusKm;
		}
		return ApiError.OK;
	}

	/** The current GPS position (internal coordinates), null before the first fix. */
	static synchronized Position getCurrentGpsPosition() {
		return currentGpsPosition;
	}

	/**
	 * The waypoints of a route file ({@link #read}), each knowing the file's points; a file that
	 * can't be read gives none, with the error for the last error.
	 */
	@Implementation
	protected static Iterable<Waypoint> getWaypointsFromFileNative(String fileName) {
		List<State> states;
		try {
			states = read(fileName);
			ShadowApi.result(ApiError.OK, "");
		} catch (IOException | RuntimeException e) {
			states = new ArrayList<State>();
			ShadowApi.result(ApiError.FILE_SYSTEM, "cannot read " + fileName + ": " + e);
		}
		List<Position> track = new ArrayList<Position>();
		for (State state : states)
			if (state.position != null)
				track.add(state.position);
		for (State state : states)
			state.track = track;
		return new IteratorImpl<Waypoint>(HandleTable.iterator(states), Waypoint.class);
	}

	/**
	 * The waypoints of a route file: the points of a GPX file (waypoints, route and track), the
	 * waypoints of an itinerary file ({@link ShadowItinerary}) or the positions of an NMEA log.
	 */
	static List<State> read(String fileName) throws IOException {
		byte[] bytes = Files.readAllBytes(new File(fileName).toPath());
		String text = new String(bytes, StandardCharsets.UTF_8);
		List<State> states = new ArrayList<State>();
		if (text.contains("<gpx")) {
			Matcher m = Pattern.compile("<(?:trkpt|rtept|wpt)[^>]*?lat=\"([-\\d.]+)\"[^>]*?lon=\"([-\\d.]+)\"").matcher(text);
			while (m.find())
				states.add(at(Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2))));
		} else if (text.contains("<!DOCTYPE properties"))
			states.addAll(ShadowItinerary.read(new ByteArrayInputStream(bytes)));
		else
			for (String[] s : GpsLogs.read(new File(fileName)))
				if (s[0].equals("$GPRMC"))
					states.add(at(Double.parseDouble(s[1]), Double.parseDouble(s[2])));
		return states;
	}

	private static State at(double latitude, double longitude) {
		State state = new State();
		state.position = ShadowProjection.WGS84ToInternalCoordinates(Position.createWGS84Position(latitude, longitude));
		return state;
	}

	@Resetter
	public static synchronized void reset() {
		currentGpsPosition = null;
	}
}
