// Stand-in for a content provider of the device that Robolectric lacks (the base of PhoneBook and
// DeviceCalendar); a test registers one with Robolectric.setupContentProvider.
package de.velravik.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The rows a test adds (column to value), kept in memory. A query answers the rows its provider
 * selects for the address and selection, with the columns asked for, ordered by the sort column;
 * nothing is written.
 */
public abstract class DeviceProvider extends ContentProvider {

	protected final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

	/** The rows answering a query at uri with the selection (a new list), null for an address not this provider's. */
	protected abstract List<Map<String, Object>> select(Uri uri, String selection);

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	@SuppressWarnings("unchecked")
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// selectionArgs are never used, so ? placeholders stay unfilled, unlike SQLite-backed
		// providers.
		List<Map<String, Object>> rows = select(uri, selection);
		if (rows == null)
			return null;
		if (sortOrder != null && !sortOrder.trim().isEmpty()) {
			// Only the column is taken, so DESC is ignored and order is always ascending, nulls
			// first as in SQLite.
			final String column = sortOrder.trim().split("\\s+")[0];
			rows.sort(Comparator.comparing((Map<String, Object> row) -> (Comparable<Object>) row.get(column),
					Comparator.nullsFirst(Comparator.naturalOrder())));
		}
		MatrixCursor cursor = new MatrixCursor(projection);
		for (Map<String, Object> row : rows) {
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++)
				values[i] = row.get(projection[i]);
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
