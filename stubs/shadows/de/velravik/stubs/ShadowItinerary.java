// Stand-in for the native engine's itineraries (libmaptripApi) in maptripapi.Itinerary.
package de.velravik.stubs;

import de.velravik.android.api.Position;
import de.velravik.android.api.internal.IteratorImpl;
import de.velravik.android.maptripapi.Itinerary;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.WptOption;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * An itinerary is the list of its waypoints' states in the {@link HandleTable}; a waypoint added
 * is copied, the iterator hands out the stored ones. Route files are XML property files holding
 * each waypoint's address parts, name, position, options and user attributes; GPX files and NMEA
 * logs load too (each point a waypoint).
 */
@Implements(value = Itinerary.class, isInAndroidSdk = false)
public class ShadowItinerary {

	/** An itinerary's waypoints. */
	static final class State {
		final List<ShadowWaypoint.State> waypoints = new ArrayList<ShadowWaypoint.State>();

		State copy() {
			State copy = new State();
			for (ShadowWaypoint.State w : waypoints)
				copy.waypoints.add(w.copy());
			return copy;
		}
	}

	@RealObject
	private Itinerary realItinerary;

	@Implementation
	protected static int createEmptyItinerary() {
		return HandleTable.add(new State());
	}

	@Implementation
	protected static int clone(Itinerary source) {
		State state = HandleTable.of(source, State.class);
		synchronized (HandleTable.class) {
			return HandleTable.add(state == null ? new State() : state.copy());
		}
	}

	/** A Java Itinerary for a new handle to state, built as the engine builds it (private constructor). */
	static Itinerary wrap(State state) {
		return ReflectionHelpers.callConstructor(Itinerary.class, ClassParameter.from(int.class, HandleTable.add(state)));
	}

	private State state() {
		State state = HandleTable.of(realItinerary, State.class);
		return state == null ? new State() : state;
	}

	private static ShadowWaypoint.State waypoint(Waypoint wp) {
		return HandleTable.of(wp, ShadowWaypoint.State.class);
	}

	@Implementation
	protected ApiError appendWaypoint(Waypoint wp) {
		return insertWaypoint(wp, state().waypoints.size());
	}

	@Implementation
	protected ApiError insertWaypoint(Waypoint wp, int index) {
		synchronized (HandleTable.class) {
			ShadowWaypoint.State w = waypoint(wp);
			List<ShadowWaypoint.State> list = state().waypoints;
			if (w == null)
				return ApiError.INVALID_OBJECT;
			if (index < 0 || index > list.size())
				return ApiError.OUT_OF_RANGE;
			list.add(index, w.copy());
			return ApiError.OK;
		}
	}

	@Implementation
	protected ApiError replaceWaypointAt(Waypoint wp, int index) {
		synchronized (HandleTable.class) {
			ShadowWaypoint.State w = waypoint(wp);
			List<ShadowWaypoint.State> list = state().waypoints;
			if (w == null)
				return ApiError.INVALID_OBJECT;
			if (index < 0 || index >= list.size())
				return ApiError.OUT_OF_RANGE;
			list.set(index, w.copy());
			return ApiError.OK;
		}
	}

	@Implementation
	protected ApiError removeAt(int index) {
		synchronized (HandleTable.class) {
			List<ShadowWaypoint.State> list = state().waypoints;
			if (index < 0 || index >= list.size())
				return ApiError.OUT_OF_RANGE;
			list.remove(index);
			return ApiError.OK;
		}
	}

	@Implementation
	protected ApiError removeAll() {
		synchronized (HandleTable.class) {
			state().waypoints.clear();
		}
		return ApiError.OK;
	}

	@Implementation
	protected Iterable<Waypoint> getWaypointIterator() {
		synchronized (HandleTable.class) {
			return new IteratorImpl<Waypoint>(HandleTable.iterator(state().waypoints), Waypoint.class);
		}
	}

	/** Saves the waypoints first..last (inclusive), as ItineraryHelper.saveItinerary asks. */
	@Implementation
	protected ApiError saveToFile(String filename, int first, int last) {
		Properties file = new Properties();
		synchronized (HandleTable.class) {
			List<ShadowWaypoint.State> list = state().waypoints;
			if (first < 0 || last >= list.size() || first > last)
				return ApiError.OUT_OF_RANGE;
			for (int i = first; i <= last; i++) {
				ShadowWaypoint.State w = list.get(i);
				String key = "wp." + (i - first) + ".";
				for (Map.Entry<String, String> e : w.text.entrySet())
					if (e.getValue() != null)
						file.setProperty(key + e.getKey(), e.getValue());
				for (Map.Entry<String, String> e : w.userAttributes.entrySet())
					if (e.getValue() != null)
						file.setProperty(key + "attr." + e.getKey(), e.getValue());
				for (WptOption option : w.options)
					file.setProperty(key + "option." + option.name(), "1");
				if (w.position != null) {
					file.setProperty(key + "x", Double.toString(w.position.getXCoord()));
					file.setProperty(key + "y", Double.toString(w.position.getYCoord()));
				}
				file.setProperty(key + "via", Double.toString(w.viaPointRadius));
			}
			file.setProperty("count", Integer.toString(last - first + 1));
		}
		try (OutputStream out = new FileOutputStream(filename)) {
			file.storeToXML(out, "route");
			return ApiError.OK;
		} catch (IOException e) {
			return ApiError.FILE_SYSTEM;
		}
	}

	/** Replaces the waypoints by those of a route file: one saveToFile wrote, a GPX file or an NMEA log ({@link ShadowWaypoint#read}). */
	@Implementation
	protected ApiError loadFromFile(String filename) {
		List<ShadowWaypoint.State> loaded;
		try {
			loaded = ShadowWaypoint.read(filename);
		} catch (IOException | RuntimeException e) {
			return ApiError.FILE_SYSTEM;
		}
		synchronized (HandleTable.class) {
			state().waypoints.clear();
			state().waypoints.addAll(loaded);
		}
		return ApiError.OK;
	}

	/** The waypoints of a route file written by saveToFile. */
	static List<ShadowWaypoint.State> read(InputStream in) throws IOException {
		Properties file = new Properties();
		file.loadFromXML(in);
		List<ShadowWaypoint.State> loaded = new ArrayList<ShadowWaypoint.State>();
		int count = Integer.parseInt(file.getProperty("count", "0"));
		for (int i = 0; i < count; i++) {
			String key = "wp." + i + ".";
			ShadowWaypoint.State w = new ShadowWaypoint.State();
			for (String name : file.stringPropertyNames()) {
				if (!name.startsWith(key))
					continue;
				String part = name.substring(key.length());
				String value = file.getProperty(name);
				if (part.startsWith("attr."))
					w.userAttributes.put(part.substring(5), value);
				else if (part.startsWith("option."))
					w.options.add(WptOption.valueOf(part.substring(7)));
				else if (part.equals("via"))
					w.viaPointRadius = Double.parseDouble(value);
				else if (!part.equals("x") && !part.equals("y"))
					w.text.put(part, value);
			}
			if (file.getProperty(key + "x") != null)
				w.position = new Position(Double.parseDouble(file.getProperty(key + "x")),
						Double.parseDouble(file.getProperty(key + "y")));
			loaded.add(w);
		}
		return loaded;
	}
}
