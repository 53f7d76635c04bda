// Stand-in for the device's contacts provider (Robolectric has none); a test registers it with
// Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY).
package de.velravik.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone book's postal addresses (StructuredPostal.CONTENT_URI): each a row of the contact's
 * name and the address fields; a query answers the columns asked for, in the order asked for.
 */
public class PhoneBook extends ContentProvider {

	private final List<Map<String, String>> postalAddresses = new ArrayList<Map<String, String>>();

	/** Adds a contact's postal address (street with house number, as the phone book keeps it). */
	public synchronized PhoneBook addPostalAddress(String name, String street, String postcode, String city) {
		Map<String, String> row = new HashMap<String, String>();
		row.put(StructuredPostal.DISPLAY_NAME, name);
		row.put(StructuredPostal.STREET, street);
		row.put(StructuredPostal.POSTCODE, postcode);
		row.put(StructuredPostal.CITY, city);
		postalAddresses.add(row);
		return this;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		if (!uri.toString().startsWith(StructuredPostal.CONTENT_URI.toString()))
			return null;
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>(postalAddresses);
		if (sortOrder != null && !sortOrder.trim().isEmpty()) {
			final String column = sortOrder.trim().split("\\s+")[0];
			rows.sort(Comparator.comparing((Map<String, String> row) -> String.valueOf(row.get(column))));
		}
		MatrixCursor cursor = new MatrixCursor(projection);
		for (Map<String, String> row : rows) {
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++)
				values[i] = row.get(projection[i]);
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return StructuredPostal.CONTENT_ITEM_TYPE;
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
