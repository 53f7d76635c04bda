// Stand-in for the native engine's iterators (libmaptripApi) behind api.internal.IteratorImpl.
package de.velravik.stubs;

import de.velravik.android.api.internal.IteratorImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Walks the objects of an iterator handle made by {@link HandleTable#iterator}; each element
 * fetched gets its own handle, which the Java element object releases.
 */
@Implements(value = IteratorImpl.class, isInAndroidSdk = false)
public class ShadowIteratorImpl {

	@Implementation
	protected int itrBegin(int iteratorHandle) {
		HandleTable.Cursor cursor = HandleTable.get(iteratorHandle, HandleTable.Cursor.class);
		if (cursor != null)
			cursor.position = 0;
		return 0;
	}

	@Implementation
	protected int itrGetNext(int iteratorHandle) {
		HandleTable.Cursor cursor = HandleTable.get(iteratorHandle, HandleTable.Cursor.class);
		if (cursor == null || cursor.position >= cursor.items.size())
			return 0;
		return HandleTable.add(cursor.items.get(cursor.position++));
	}

	@Implementation
	protected int itrGetCount(int iteratorHandle) {
		HandleTable.Cursor cursor = HandleTable.get(iteratorHandle, HandleTable.Cursor.class);
		return cursor == null ? 0 : cursor.items.size();
	}
}
