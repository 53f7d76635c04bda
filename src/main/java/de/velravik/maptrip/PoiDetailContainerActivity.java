/*
 * Hosts the detail fragment for one waypoint passed in the intent. After the API check it sets the
 * layout, background colour and logo, then puts a PoiDetailDlgFragment for that waypoint into the
 * fragment container.
 */
package de.velravik.maptrip;

import android.os.Bundle;

import de.velravik.android.maptripapi.Waypoint;
import de.velravik.maptrip.enums.ActivityName;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.util.Util;

/**
 * Screen showing the details of one POI (extra "waypoint") in a PoiDetailDlgFragment; its start
 * button hands the POI on to the map, the itinerary or the favourites.
 */
public class PoiDetailContainerActivity extends AppActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the check fails, no layout is set and no fragment is added.
		if (Util.checkApiValid(this)) {
			setContentView(R.layout.poi_detail_container_view);
			int color = ResourceManager.Instance().getActivityBackgroundColorRes();
			// A result of -1 leaves the theme background untouched.
			if (color != -1)
				getWindow().getDecorView().setBackgroundColor(color);
			setLogo(ActivityName.POI);

			// after a recreation the fragment manager restores the fragment itself
			Waypoint wpt = (Waypoint) getIntent().getParcelableExtra("waypoint");
			// With no waypoint extra, the container stays empty.
			if (savedInstanceState == null && wpt != null) {
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.fragment_container, PoiDetailDlgFragment.Instance(wpt)).commit();
			}
		}
	}
}
