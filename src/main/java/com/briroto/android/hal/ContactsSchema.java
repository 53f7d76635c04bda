/*
 * Holds column names, content URIs, selections and sort orders for contact queries. initContacts
 * fills them at run time through reflection on the ContactsContract classes instead of direct
 * references. All fields are public statics that start null, so callers must run initContacts
 * before reading them. If any class or field lookup throws, the catch logs a notice: fields
 * assigned before the failure keep their values, and the rest stay null.
 */
package com.briroto.android.hal;

import android.net.Uri;

import com.briroto.android.lib.Debug;

abstract class ContactsSchema
{
	//	Indices for projeciton lookups.
    public static final int COLUMN_INDEX_0 = 0;
    public static final int COLUMN_INDEX_1 = 1;
    public static final int COLUMN_INDEX_2 = 2;
    public static final int COLUMN_INDEX_3 = 3;
    public static final int COLUMN_INDEX_4 = 4;
    public static final int COLUMN_INDEX_5 = 5;
    public static final int COLUMN_INDEX_6 = 6;

	/**
	 * Each projection uses the same seven-slot layout that the COLUMN_INDEX constants address: 0
	 * row or contact id, 1 display name, 2 given name, 3 family name, 4 type, 5 label, 6 phone
	 * number, email address or formatted postal address.
	 */
	public static String[] phoneProjection = null;
	public static String[] phoneLookupProjection = null;
	public static String[] emailProjection = null;
	public static String[] emailProjectionAlias = null;
	public static String[] postalProjection = null;
	
	public static Uri phoneContentUri = null;
	public static Uri emailContentUri = null;
	public static Uri postalContentUri = null;
	public static Uri phoneFilterUri = null;
	public static Uri emailLookupUri = null;
	
	public static String phoneSortOrder = null;
	public static String phoneSelection = null;
	
	public static String emailSelection = null;
	public static String emailSortOrder = null;
	
	public static String postalSelection = null;
	public static String postalSelectionFilter = null;
	public static String postalSortOrder = null;
	
	public static void initContacts()
	{
		// postalSortOrder is the last field assigned, so it is non-null only after a full
		// successful pass. A completed init is skipped, while a failed one is tried again on the
		// next call.
		if (postalSortOrder == null)
		{
			try
			{
				// The code necessary to get the full name, first name and last name from a V2 contact
				final Class<?> contactsClass = Class.forName("android.provider.ContactsContract$Contacts");
				final Class<?> nameClassV2 = Class.forName("android.provider.ContactsContract$CommonDataKinds$StructuredName");
				final Class<?> phoneClassV2 = Class.forName("android.provider.ContactsContract$CommonDataKinds$Phone");
				final Class<?> emailClassV2 = Class.forName("android.provider.ContactsContract$CommonDataKinds$Email");
				final Class<?> postalClassV2 = Class.forName("android.provider.ContactsContract$CommonDataKinds$StructuredPostal");
				
				final Class<?> phoneLookupClass = Class.forName("android.provider.ContactsContract$PhoneLookup");
				
				// getField(...).get(null) reads a public static constant, so no receiver object is
				// needed.
				final String displayName = (String)(contactsClass.getField("DISPLAY_NAME").get(null));
				final String givenName = (String)(nameClassV2.getField("GIVEN_NAME").get(null));
				final String familyName = (String)(nameClassV2.getField("FAMILY_NAME").get(null));
				
				final String phoneContactId = (String)(phoneClassV2.getField("CONTACT_ID").get(null));
				final String phoneType = (String)(phoneClassV2.getField("TYPE").get(null));
				final String phoneLabel = (String)(phoneClassV2.getField("LABEL").get(null));
				final String phoneNumber = (String)(phoneClassV2.getField("NUMBER").get(null));
				
				// PhoneLookup rows are keyed by _ID rather than CONTACT_ID, so slot 0 of
				// phoneLookupProjection holds that id.
				final String plID = (String)(phoneLookupClass.getField("_ID").get(null));
				final String plType = (String)(phoneLookupClass.getField("TYPE").get(null));
				final String plLabel = (String)(phoneLookupClass.getField("LABEL").get(null));
				final String plNumber = (String)(phoneLookupClass.getField("NUMBER").get(null));
				
				final String emailContactId = (String)(emailClassV2.getField("CONTACT_ID").get(null));
				final String emailType = (String)(emailClassV2.getField("TYPE").get(null));
				final String emailLabel = (String)(emailClassV2.getField("LABEL").get(null));
				final String emailAddress = (String)(emailClassV2.getField("ADDRESS").get(null));
				
				final String postalContactId = (String)(postalClassV2.getField("CONTACT_ID").get(null));
				final String postalType = (String)(postalClassV2.getField("TYPE").get(null));
				final String postalLabel = (String)(postalClassV2.getField("LABEL").get(null));
				final String postalAddress = (String)(postalClassV2.getField("FORMATTED_ADDRESS").get(null));
				
				phoneProjection = new String[] { phoneContactId, displayName, givenName, familyName, phoneType, phoneLabel, phoneNumber };
				phoneLookupProjection = new String[] { plID, displayName, givenName, familyName, plType, plLabel, plNumber };
				emailProjection = new String[] { emailContactId, displayName, givenName, familyName, emailType, emailLabel, emailAddress };
				// The alias refers to the same array object, so a change to an element through one
				// shows through the other.
				emailProjectionAlias = emailProjection;
				postalProjection = new String[] { postalContactId, displayName, givenName, familyName, postalType, postalLabel, postalAddress };
				
				phoneContentUri = (Uri)phoneClassV2.getField("CONTENT_URI").get(null);
				emailContentUri = (Uri)emailClassV2.getField("CONTENT_URI").get(null);
				postalContentUri = (Uri)postalClassV2.getField("CONTENT_URI").get(null);
				phoneFilterUri = (Uri)phoneLookupClass.getField("CONTENT_FILTER_URI").get(null);
				emailLookupUri = (Uri)emailClassV2.getField("CONTENT_LOOKUP_URI").get(null);

				// Ascending by contact id keeps the rows of one contact next to each other.
				phoneSortOrder = phoneContactId + " ASC";
				// Slot 6 is the email address column, so this selection matches one ? argument
				// case-insensitively; for example "ABC" matches "abc".
				emailSelection = "LOWER(" + emailProjection[6] + ") == LOWER(?)";
				emailSortOrder = emailProjection[0] + " ASC";
				// Compares the formatted postal address (slot 6) with the ? argument in the same
				// case-insensitive way.
				postalSelectionFilter = "LOWER(" + postalProjection[6] + ") == LOWER(?)";
				postalSortOrder = postalProjection[0] + " ASC";
			}
			catch (Throwable th) 
			{
				Debug.log(Debug.NOTICE, "ContactsContract class not found.  Reverting back to just using older Contacts class.");
			}
		}
	}
}
