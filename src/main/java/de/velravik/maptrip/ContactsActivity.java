/*
 * Lists every postal address from the phone book and turns the tapped one into a destination.
 * onCreate builds the adapter and list, then either reads the contacts at once or asks for
 * READ_CONTACTS, in which case onRequestPermissionsResult reads them once the permission is
 * granted. readContacts fills the adapter with waypoints that have an address but no position. A
 * tap runs geocode, which picks the local GeocoderHelper or an OnlineGeocoder by the API's
 * geocoding site. Both of its callbacks end in handOn, which runs on the UI thread and chooses the
 * next screen from Globals.ADD_NEW_FAVORITE and ADD_NEW_STOPOVER, in that order.
 */
package de.velravik.maptrip;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.android.maptripapi.enums.ComputationSite;
import de.velravik.maptrip.adapter.WaypointItemAdapter;
import de.velravik.maptrip.apihelper.GeocoderHelper;
import de.velravik.maptrip.apihelper.WaypointHelper;
import de.velravik.maptrip.enums.ActivityName;
import de.velravik.maptripapplib.R;
import de.velravik.onlinegeocoder.OnlineGeocoder;
import de.velravik.onlinegeocoder.OnlineGeocodingFinishedListener;
import de.velravik.resource.ResourceManager;
import de.velravik.util.Globals;
import de.velravik.util.Statistics;
import de.velravik.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Destination from the phone book: lists the postal addresses of the contacts; the chosen one is
 * geocoded (onboard, or online when geocoding is offboard) and handed on to the map, the
 * itinerary or the favourites.
 */
public class ContactsActivity extends AppActivity {

	/**
	 * Request code that onRequestPermissionsResult checks to recognise the answer to this
	 * activity's READ_CONTACTS request.
	 */
	private static final int READ_CONTACTS_PERMISSION_CODE = 9;

	/**
	 * Starts empty and is filled only by readContacts; the click listener reads the tapped
	 * waypoint from it by list position.
	 */
	private WaypointItemAdapter adapter;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// When the API check fails, onCreate stops right after super.onCreate, so there is no
		// layout, adapter or permission request.
		if (!Util.checkApiValid(this)) {
			return;
		}
		setContentView(R.layout.list_view);
		int color = ResourceManager.Instance().getActivityBackgroundColorRes();
		// A value of -1 is skipped, so the theme's background stays in place.
		if (color != -1)
			getWindow().getDecorView().setBackgroundColor(color);
		setLogo(ActivityName.CONTACTS);
		setTitle(getString(R.string.menu_contacts));

		adapter = new WaypointItemAdapter(this, new ArrayList<Waypoint>());
		adapter.setBackgroundId(ResourceManager.Instance().getColorSetForActivity(ActivityName.CONTACTS));
		// Each row's title is the contact name and its text the address without country; no row
		// gets an icon.
		adapter.setFormatListener(new WaypointItemAdapter.WaypointItemAdapterFormaterListener() {
			@Override
			public String formatTitle(Waypoint wpt) {
				return wpt.getName();
			}

			@Override
			public String formatText(Waypoint wpt) {
				return WaypointHelper.getAddressStringWithoutCountry(wpt);
			}

			@Override
			public Drawable setIcon(Waypoint wpt) {
				return null;
			}
		});
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				geocode(adapter.getItem(position));
			}
		});

		// Below Android 6 the permission is granted at install time, so only newer versions ask at
		// run time; until the answer arrives the list stays empty.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
			readContacts();
		} else {
			requestPermissions(new String[] { Manifest.permission.READ_CONTACTS }, READ_CONTACTS_PERMISSION_CODE);
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A denial, or an empty grantResults from an interrupted request, leaves the list empty
		// and shows no message.
		if (requestCode == READ_CONTACTS_PERMISSION_CODE && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			readContacts();
		}
	}

	/**
	 * One list entry per postal address: contact name as waypoint name, address without position.
	 */
	private void readContacts() {
		// Each StructuredPostal row is one address, so a contact with two addresses gives two
		// entries, sorted by display name; the column indexes 0 to 3 below follow this
		// projection's order.
		Cursor cursor = getContentResolver().query(StructuredPostal.CONTENT_URI, new String[] {
				StructuredPostal.DISPLAY_NAME, StructuredPostal.STREET, StructuredPostal.POSTCODE,
				StructuredPostal.CITY }, null, null, StructuredPostal.DISPLAY_NAME);
		// The query can return null, and the list then stays empty.
		if (cursor == null) {
			return;
		}
		List<Waypoint> contacts = new ArrayList<Waypoint>();
		while (cursor.moveToNext()) {
			Waypoint wpt = new Waypoint();
			// Missing columns become empty strings, so neither the waypoint nor the adapter
			// receives null.
			wpt.setName(notNull(cursor.getString(0)));
			// the phone book keeps street and house number in one field
			wpt.setStreet(notNull(cursor.getString(1)).replace('\n', ' ').trim());
			// Must come after setStreet, because it works on the street already stored on the
			// waypoint.
			WaypointHelper.splitStreetAndHousenumber(wpt);
			wpt.setZIP(notNull(cursor.getString(2)));
			wpt.setCity(notNull(cursor.getString(3)));
			contacts.add(wpt);
		}
		cursor.close();
		adapter.setNewList(contacts);
	}

	private static String notNull(String s) {
		return s == null ? "" : s;
	}

	private void geocode(final Waypoint contact) {
		// ONBOARD uses the local geocoder; every other computation site goes to the online
		// geocoder.
		if (ApiHelper.Instance().getGeocodingInit() == ComputationSite.ONBOARD) {
			GeocoderHelper.geocodeAddress(contact, new GeocoderHelper.GeocoderHelperListener() {
				@Override
				public void onGeocodingFinished(Waypoint wpt) {
					// The original contact is passed along so that handOn can put its name on the
					// geocoded result.
					handOn(contact, wpt);
				}
			});
		} else {
			new OnlineGeocoder(contact, new OnlineGeocodingFinishedListener() {
				@Override
				public void onGeocodingFinished(List<Waypoint> results) {
					// Only the first online hit is used; a null or empty result list becomes null,
					// which handOn reports with a toast.
					handOn(contact, results != null && !results.isEmpty() ? results.get(0) : null);
				}
			}, this).doQuery();
		}
	}

	/**
	 * Common hand-back of the destination screens; may be called off the UI thread.
	 */
	private void handOn(final Waypoint contact, final Waypoint wpt) {
		// The geocoder callbacks may arrive on a worker thread, so both the toast and
		// startActivity are posted to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (wpt == null) {
					Toast.makeText(ContactsActivity.this, R.string.map_toast_no_address, Toast.LENGTH_LONG).show();
					return;
				}
				// The contact name replaces whatever name the geocoder returned, so the
				// destination shows the person.
				wpt.setName(contact.getName());
				Intent intent;
				// ADD_NEW_FAVORITE wins when both flags are set, and with neither the map is the
				// target. NO_HISTORY keeps the favourites save screen off the back stack;
				// CLEAR_TOP returns to a running itinerary or map instance and removes the screens
				// above it.
				if (Globals.ADD_NEW_FAVORITE) {
					intent = new Intent(ContactsActivity.this, FavoritesSaveActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				} else if (Globals.ADD_NEW_STOPOVER) {
					intent = new Intent(ContactsActivity.this, ItineraryActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				} else {
					intent = new Intent(ContactsActivity.this, MaptripApplication.getMapActivity());
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				}
				// The receiving screen reads the destination under the key "waypoint".
				intent.putExtra("waypoint", wpt);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onResume() {
		// Each resume reports this screen as "Contacts"; onStop closes it with Statistics.onStop.
		Statistics.Instance().trackActivity("Contacts");
		super.onResume();
	}

	@Override
	protected void onStop() {
		Statistics.Instance().onStop();
		super.onStop();
	}
}
