// Stand-in for the native engine's list of recent destinations (libmaptripApi) in maptripapi.History.
package de.velravik.stubs;

import de.velravik.android.api.internal.IteratorImpl;
import de.velravik.android.maptripapi.History;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.ApiError;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * The recent destinations, newest first, kept in the engine's user directory ({@link #FILE}, as the
 * favourites are) so that they outlive a restart: the engine records the destination of each
 * guidance it starts ({@link #recordDestination}); an earlier entry of the same place gives way to
 * the new one, and at most {@link #MAX_ENTRIES} are kept.
 */
@Implements(value = History.class, isInAndroidSdk = false)
public class ShadowHistory {

	static final int MAX_ENTRIES = 50;
	static final String FILE = "history.xml";

	private static final List<ShadowWaypoint.State> entries = new ArrayList<ShadowWaypoint.State>();
	private static boolean loaded;

	/** The entries, read from the user directory at first use (call with HandleTable's lock). */
	private static List<ShadowWaypoint.State> entries() {
		File file = ShadowFavorite.file(FILE);
		if (!loaded && file != null) {
			loaded = true;
			ShadowFavorite.read(file, entries);
		}
		return entries;
	}

	private static ApiError save() {
		return ShadowFavorite.write(ShadowFavorite.file(FILE), entries, "recent destinations");
	}

	/** Records the last waypoint of a guidance's itinerary as the newest entry. */
	static void recordDestination(ShadowItinerary.State itinerary) {
		synchronized (HandleTable.class) {
			if (!itinerary.waypoints.isEmpty())
				add(itinerary.waypoints.get(itinerary.waypoints.size() - 1));
		}
	}

	private static ApiError add(ShadowWaypoint.State destination) {
		synchronized (HandleTable.class) {
			if (destination == null)
				return ApiError.INVALID_OBJECT;
			for (int i = entries().size() - 1; i >= 0; i--)
				if (samePlace(entries.get(i), destination))
					entries.remove(i);
			entries.add(0, destination.copy());
			while (entries.size() > MAX_ENTRIES)
				entries.remove(entries.size() - 1);
			return save();
		}
	}

	private static boolean samePlace(ShadowWaypoint.State a, ShadowWaypoint.State b) {
		return a.text.equals(b.text) && (a.position == null ? b.position == null
				: b.position != null && a.position.getXCoord() == b.position.getXCoord()
						&& a.position.getYCoord() == b.position.getYCoord());
	}

	@Implementation
	protected static ApiError addHistoryEntryNative(Waypoint wpt) {
		return add(HandleTable.of(wpt, ShadowWaypoint.State.class));
	}

	@Implementation
	protected static Iterable<Waypoint> getHistoryIteratorNative() {
		List<ShadowWaypoint.State> copies = new ArrayList<ShadowWaypoint.State>();
		synchronized (HandleTable.class) {
			for (ShadowWaypoint.State state : entries())
				copies.add(state.copy());
		}
		return new IteratorImpl<Waypoint>(HandleTable.iterator(copies), Waypoint.class);
	}

	@Implementation
	protected static ApiError removeAtNative(int pos) {
		synchronized (HandleTable.class) {
			if (pos < 0 || pos >= entries().size())
				return ApiError.OUT_OF_RANGE;
			entries.remove(pos);
			return save();
		}
	}

	@Implementation
	protected static ApiError removeAllNative() {
		synchronized (HandleTable.class) {
			entries().clear();
			return save();
		}
	}

	/** Forgets the entries read, as a new process of the engine has not read them yet. */
	@Resetter
	public static void reset() {
		synchronized (HandleTable.class) {
			entries.clear();
			loaded = false;
		}
	}
}
