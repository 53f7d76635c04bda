// Stand-in for the native engine's favourites store (libmaptripApi) in maptripapi.Favorite.
package de.velravik.stubs;

import de.velravik.android.api.Position;
import de.velravik.android.api.internal.IteratorImpl;
import de.velravik.android.maptripapi.Favorite;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.ApiError;
import de.velravik.android.maptripapi.enums.SystemAttribute;
import de.velravik.android.maptripapi.enums.WptOption;

import java.io.File;
import java.io.FileInputStream;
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
import org.robolectric.annotation.Resetter;

/**
 * The favourites: a list of waypoint states (texts, user attributes such as the favourite tag,
 * options, position), kept in the engine's user directory (favorites.xml, an XML property file)
 * so that they outlive a restart: read at first use, written at each change. A waypoint stored
 * is copied and the iterator hands out copies, so a change to a favourite needs replaceFavoriteAt.
 */
@Implements(value = Favorite.class, isInAndroidSdk = false)
public class ShadowFavorite {

	static final String FILE = "favorites.xml";

	private static final List<ShadowWaypoint.State> favorites = new ArrayList<ShadowWaypoint.State>();
	private static boolean loaded;

	private static ShadowWaypoint.State copyOf(Waypoint waypoint) {
		ShadowWaypoint.State state = HandleTable.of(waypoint, ShadowWaypoint.State.class);
		return state == null ? null : state.copy();
	}

	/** A file of the user directory (favourites, recent destinations, routing options), null before the app has given it. */
	static File file(String name) {
		String directory = ShadowApi.getSystemAttributeNative(SystemAttribute.API_OS_USER_DATA_PATH);
		return directory == null ? null : new File(directory, name);
	}

	/** The favourites, read from the user directory at first use (call with HandleTable's lock). */
	private static List<ShadowWaypoint.State> favorites() {
		File file = file(FILE);
		if (loaded || file == null)
			return favorites;
		loaded = true;
		read(file, favorites);
		return favorites;
	}

	/** Adds the waypoint states a file of the user directory keeps to a list (call with HandleTable's lock). */
	static void read(File file, List<ShadowWaypoint.State> states) {
		if (!file.isFile())
			return;
		Properties stored = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			stored.loadFromXML(in);
		} catch (IOException | IllegalArgumentException e) {
			return;
		}
		for (int i = 0; i < Integer.parseInt(stored.getProperty("count", "0")); i++) {
			String key = "fav." + i + ".";
			ShadowWaypoint.State w = new ShadowWaypoint.State();
			for (String name : stored.stringPropertyNames()) {
				String value = stored.getProperty(name);
				if (name.startsWith(key + "text."))
					w.text.put(name.substring(key.length() + 5), value);
				else if (name.startsWith(key + "attr."))
					w.userAttributes.put(name.substring(key.length() + 5), value);
				else if (name.startsWith(key + "option."))
					w.options.add(WptOption.valueOf(name.substring(key.length() + 7)));
			}
			if (stored.getProperty(key + "x") != null)
				w.position = new Position(Double.parseDouble(stored.getProperty(key + "x")),
						Double.parseDouble(stored.getProperty(key + "y")));
			states.add(w);
		}
	}

	/** Writes the favourites to the user directory (call with HandleTable's lock). */
	private static ApiError save() {
		return write(file(FILE), favorites, "favourites");
	}

	/** Writes a list of waypoint states to a file of the user directory (call with HandleTable's lock). */
	static ApiError write(File file, List<ShadowWaypoint.State> states, String comment) {
		if (file == null)
			return ApiError.OK;
		Properties stored = new Properties();
		for (int i = 0; i < states.size(); i++) {
			String key = "fav." + i + ".";
			ShadowWaypoint.State w = states.get(i);
			for (Map.Entry<String, String> e : w.text.entrySet())
				if (e.getValue() != null)
					stored.setProperty(key + "text." + e.getKey(), e.getValue());
			for (Map.Entry<String, String> e : w.userAttributes.entrySet())
				if (e.getValue() != null)
					stored.setProperty(key + "attr." + e.getKey(), e.getValue());
			for (WptOption option : w.options)
				stored.setProperty(key + "option." + option.name(), "1");
			if (w.position != null) {
				stored.setProperty(key + "x", Double.toString(w.position.getXCoord()));
				stored.setProperty(key + "y", Double.toString(w.position.getYCoord()));
			}
		}
		stored.setProperty("count", Integer.toString(states.size()));
		try (OutputStream out = new FileOutputStream(file)) {
			stored.storeToXML(out, comment);
			return ApiError.OK;
		} catch (IOException e) {
			return ApiError.FILE_SYSTEM;
		}
	}

	@Implementation
	protected static ApiError addFavorite(Waypoint waypoint) {
		synchronized (HandleTable.class) {
			return insertFavoriteAt(waypoint, favorites().size());
		}
	}

	@Implementation
	protected static ApiError insertFavoriteAt(Waypoint waypoint, int index) {
		synchronized (HandleTable.class) {
			ShadowWaypoint.State state = copyOf(waypoint);
			if (state == null)
				return ApiError.INVALID_OBJECT;
			if (index < 0 || index > favorites().size())
				return ApiError.OUT_OF_RANGE;
			favorites.add(index, state);
			return save();
		}
	}

	@Implementation
	protected static ApiError replaceFavoriteAt(Waypoint waypoint, int index) {
		synchronized (HandleTable.class) {
			ShadowWaypoint.State state = copyOf(waypoint);
			if (state == null)
				return ApiError.INVALID_OBJECT;
			if (index < 0 || index >= favorites().size())
				return ApiError.OUT_OF_RANGE;
			favorites.set(index, state);
			return save();
		}
	}

	@Implementation
	protected static ApiError removeAt(int index) {
		synchronized (HandleTable.class) {
			if (index < 0 || index >= favorites().size())
				return ApiError.OUT_OF_RANGE;
			favorites.remove(index);
			return save();
		}
	}

	@Implementation
	protected static ApiError removeAll() {
		synchronized (HandleTable.class) {
			favorites().clear();
			return save();
		}
	}

	@Implementation
	protected static Iterable<Waypoint> getFavoriteIterator() {
		List<ShadowWaypoint.State> copies = new ArrayList<ShadowWaypoint.State>();
		synchronized (HandleTable.class) {
			for (ShadowWaypoint.State state : favorites())
				copies.add(state.copy());
		}
		return new IteratorImpl<Waypoint>(HandleTable.iterator(copies), Waypoint.class);
	}

	/** Forgets the favourites read, as a new process of the engine has not read them yet. */
	@Resetter
	public static void reset() {
		synchronized (HandleTable.class) {
			favorites.clear();
			loaded = false;
		}
	}
}
