/*
 * Shows upcoming calendar events in a list and, when one is tapped, geocodes its location and
 * passes the first matching waypoint to a favourites, itinerary or map screen. onCreate sets up
 * the layout and geocoder and raises isCreating. onResume then obtains the calendar read
 * permission and calls createPermitted, either directly or from onRequestPermissionsResult once
 * granted. The activity is handed to the geocoder as its listener, and onGeocodingFinished picks
 * the next screen from global flags.
 */
package de.velravik.maptrip;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.calendar.CalendarEvent;
import de.velravik.calendar.CalendarService;
import de.velravik.maptrip.adapter.CalendarItemAdapter;
import de.velravik.maptrip.enums.ActivityName;
import de.velravik.maptripapplib.R;
import de.velravik.onlinegeocoder.OnlineGeocoderGooglePlaces;
import de.velravik.onlinegeocoder.OnlineGeocodingFinishedListener;
import de.velravik.resource.ResourceManager;
import de.velravik.util.Globals;
import de.velravik.util.Statistics;

import java.util.ArrayList;
import java.util.List;

public class CalendarActivity extends AppActivity implements
		OnlineGeocodingFinishedListener {
	private List<CalendarEvent> calendar_list = new ArrayList<CalendarEvent>();
	private CalendarItemAdapter adapter;
	private OnlineGeocoderGooglePlaces geocoder = null;
	private static final int READ_CALENDAR_PERMISSION_CODE = 8;
	private boolean isCreating = false;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Without an ApiHelper instance this screen cannot work, so it hands over to the start
		// activity; isCreating stays false, so onResume builds nothing.
		if (ApiHelper.Instance() == null) {
			// Start activity
			final Intent newIntent = new Intent(this,
					MaptripApplication.getStartActivity());
			startActivity(newIntent);
			finish();
		} else {
			setContentView(R.layout.list_view);

			// The activity serves as both context and geocoding listener, so query results come
			// back through onGeocodingFinished.
			geocoder = new OnlineGeocoderGooglePlaces(this, this);

			String title = getString(R.string.history_title);
			setTitle(title);

			// refresh action bar again
			ResourceManager.Instance().updateActionBarColor(this);

			// onResume checks this flag to build the list; it is cleared when the list is built or
			// the permission is refused, so later resumes do not repeat the work.
			isCreating = true;
		}
	}

	@Override
	public void onResume() {
		Statistics.Instance().trackActivity("History");

		super.onResume();

		if (isCreating)
			getPermissionAndCreate();
	}

	@Override
	protected void onStop() {
		Statistics.Instance().onStop();

		super.onStop();
	}

	private void getPermissionAndCreate() {
		String[] PERMISSIONS = { Manifest.permission.READ_CALENDAR };

		// Before Android M, permissions are granted at install time, so the list is built at once;
		// from M on, a missing permission starts a runtime request answered in
		// onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			createPermitted();
		} else {
			if (checkSelfPermission(PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED) {
				createPermitted();
			} else {
				requestPermissions(PERMISSIONS, READ_CALENDAR_PERMISSION_CODE);
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Becomes true only if READ_CALENDAR appears in the result with a granted status;
		// grantResults is indexed in step with permissions through index.
		boolean allGranted = false;

		int index = 0;
		for (String permission : permissions) {
			if (permission.equals(Manifest.permission.READ_CALENDAR)) {
				if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
					allGranted = true;
				}
			}
			index++;
		}

		if (allGranted) {
			if (requestCode == READ_CALENDAR_PERMISSION_CODE) {
				createPermitted();
			}
		} else {
			// After a refusal, the next onResume skips getPermissionAndCreate, so the user is not
			// asked again while this activity lives.
			if (requestCode == READ_CALENDAR_PERMISSION_CODE) {
				// permission not granted --> create not wanted
				isCreating = false;
			}
		}
	}

	public void createPermitted() {
		isCreating = false; // don't call more than once

		// The result replaces the initially empty list and is the data the adapter shows.
		calendar_list = CalendarService.readCalendar(this, 1, 0, 14, 0);

		adapter = new CalendarItemAdapter(this, calendar_list);
		adapter.setBackgroundId(ResourceManager.Instance().getColorSetForActivity(ActivityName.CALENDAR));

		//Set back color
		int color = ResourceManager.Instance().getActivityBackgroundColorRes();
		// A value of -1 means no colour is configured, and the window keeps its default
		// background; the logo check below works the same way.
		if (color != -1) {
			CalendarActivity.this.getWindow().getDecorView()
					.setBackgroundColor(color);
		}

		//Set icon
		int logo = ResourceManager.Instance().getActionBarLogo(ActivityName.HISTORY);
		if (logo != -1) {
			setLogo(logo);
		}

		ListView listView = (ListView) findViewById(R.id.list);
		// Set the ListView Adapter
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {

				// pos indexes the adapter's events; the event's location text becomes the
				// geocoder's search expression.
				CalendarEvent ev = adapter.getItem(pos);
				geocoder.setExpression(ev.getLocation());
				geocoder.doQuery();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// start activity
			final Intent intent = new Intent(CalendarActivity.this,
					MaptripApplication.getMapActivity());
			// CLEAR_TOP removes activities above an existing map instance instead of stacking a
			// new one; the item still falls through to the superclass handler.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	public void onGeocodingFinished(List<Waypoint> waypointList) {
		// Null or empty results do nothing; otherwise only the first waypoint is used.
		if (waypointList != null && waypointList.size() >= 1)
		{
			Waypoint wpt = waypointList.get(0);

			Intent intent;
			// New favorites waypoint
			if (Globals.ADD_NEW_FAVORITE) {
				intent = new Intent(CalendarActivity.this,
						FavoritesSaveActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			}
			// Add new stopover
			else if (Globals.ADD_NEW_STOPOVER) {
				intent = new Intent(CalendarActivity.this,
						ItineraryActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			} else {
				intent = new Intent(CalendarActivity.this,
						MaptripApplication.getMapActivity());
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
			// Each of the three targets receives the waypoint under the extra key "waypoint".
			intent.putExtra("waypoint", wpt);
			startActivity(intent);
		}
	}
}
