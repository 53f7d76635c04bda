// Stand-in for the native engine's waypoints (libmaptripApi) in maptripapi.Waypoint.
package de.velravik.stubs;

import de.velravik.android.api.Position;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.ApiError;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * A waypoint's address parts, name, position (internal coordinates) and user attributes, kept in
 * the {@link HandleTable}; the current GPS position is the last fix the app passed to the engine
 * (none before the first).
 */
@Implements(value = Waypoint.class, isInAndroidSdk = false)
public class ShadowWaypoint {

	/** A waypoint's state. */
	static final class State {
		final Map<String, String> text = new HashMap<String, String>();
		final Map<String, String> userAttributes = new HashMap<String, String>();
		Position position;

		State copy() {
			State copy = new State();
			copy.text.putAll(text);
			copy.userAttributes.putAll(userAttributes);
			copy.position = position;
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

	@Implementation
	protected static synchronized Waypoint createCurrentGPSPosWaypoint() {
		State state = new State();
		state.position = currentGpsPosition;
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
	protected String getUserAttribute(String key) {
		synchronized (HandleTable.class) {
			return state().userAttributes.get(key);
		}
	}

	@Implementation
	protected ApiError setUserAttribute(String key, String value) {
		synchronized (HandleTable.class) {
			state().userAttributes.put(key, value);
		}
		return ApiError.OK;
	}

	@Resetter
	public static synchronized void reset() {
		currentGpsPosition = null;
	}
}
