// Stand-in for the device's contacts provider (Robolectric has none); a test registers it with
// Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY).
package de.velravik.stubs;

import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone book's postal addresses (StructuredPostal.CONTENT_URI): each a row of the contact's
 * name and the address fields; a query answers the columns asked for, in the order asked for.
 */
public class PhoneBook extends DeviceProvider {

	/** Adds a contact's postal address (street with house number, as the phone book keeps it). */
	public synchronized PhoneBook addPostalAddress(String name, String street, String postcode, String city) {
		Map<String, Object> row = new HashMap<String, Object>();
		row.put(StructuredPostal.DISPLAY_NAME, name);
		row.put(StructuredPostal.STREET, street);
		row.put(StructuredPostal.POSTCODE, postcode);
		row.put(StructuredPostal.CITY, city);
		rows.add(row);
		return this;
	}

	@Override
	protected List<Map<String, Object>> select(Uri uri, String selection) {
		// The selection is ignored, so every stored address comes back; Android's contacts
		// provider returns only the rows that match it.
		return uri.toString().startsWith(StructuredPostal.CONTENT_URI.toString()) ? new ArrayList<Map<String, Object>>(rows) : null;
	}
}
