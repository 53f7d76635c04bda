// Stand-in for the native engine's favourites store (libmaptripApi) in maptripapi.Favorite.
package de.velravik.stubs;

import de.velravik.android.api.internal.IteratorImpl;
import de.velravik.android.maptripapi.Favorite;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.ApiError;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * The favourites: a list of waypoint states, kept while the process lives. A waypoint stored is
 * copied and the iterator hands out copies, so a change to a favourite needs replaceFavoriteAt.
 */
@Implements(value = Favorite.class, isInAndroidSdk = false)
public class ShadowFavorite {

	private static final List<ShadowWaypoint.State> favorites = new ArrayList<ShadowWaypoint.State>();

	private static ShadowWaypoint.State copyOf(Waypoint waypoint) {
		ShadowWaypoint.State state = HandleTable.of(waypoint, ShadowWaypoint.State.class);
		return state == null ? null : state.copy();
	}

	@Implementation
	protected static ApiError addFavorite(Waypoint waypoint) {
		return insertFavoriteAt(waypoint, size());
	}

	@Implementation
	protected static ApiError insertFavoriteAt(Waypoint waypoint, int index) {
		synchronized (HandleTable.class) {
			ShadowWaypoint.State state = copyOf(waypoint);
			if (state == null)
				return ApiError.INVALID_OBJECT;
			if (index < 0 || index > favorites.size())
				return ApiError.OUT_OF_RANGE;
			favorites.add(index, state);
			return ApiError.OK;
		}
	}

	@Implementation
	protected static ApiError replaceFavoriteAt(Waypoint waypoint, int index) {
		synchronized (HandleTable.class) {
			ShadowWaypoint.State state = copyOf(waypoint);
			if (state == null)
				return ApiError.INVALID_OBJECT;
			if (index < 0 || index >= favorites.size())
				return ApiError.OUT_OF_RANGE;
			favorites.set(index, state);
			return ApiError.OK;
		}
	}

	@Implementation
	protected static ApiError removeAt(int index) {
		synchronized (HandleTable.class) {
			if (index < 0 || index >= favorites.size())
				return ApiError.OUT_OF_RANGE;
			favorites.remove(index);
			return ApiError.OK;
		}
	}

	@Implementation
	protected static ApiError removeAll() {
		synchronized (HandleTable.class) {
			favorites.clear();
		}
		return ApiError.OK;
	}

	@Implementation
	protected static Iterable<Waypoint> getFavoriteIterator() {
		List<ShadowWaypoint.State> copies = new ArrayList<ShadowWaypoint.State>();
		synchronized (HandleTable.class) {
			for (ShadowWaypoint.State state : favorites)
				copies.add(state.copy());
		}
		return new IteratorImpl<Waypoint>(HandleTable.iterator(copies), Waypoint.class);
	}

	private static int size() {
		synchronized (HandleTable.class) {
			return favorites.size();
		}
	}

	@Resetter
	public static void reset() {
		synchronized (HandleTable.class) {
			favorites.clear();
		}
	}
}
