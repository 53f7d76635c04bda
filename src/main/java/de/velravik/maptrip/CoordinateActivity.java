/*
 * Turns a typed WGS84 latitude and longitude into a waypoint and hands it on. onCreate fills both
 * fields from the current GPS position only on a fresh start. The OK button passes each field
 * through parse and calls handOn only when both values are valid. handOn converts the values to
 * internal coordinates and chooses the target screen from the same Globals flags as the other
 * destination screens.
 */
package de.velravik.maptrip;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import de.velravik.android.api.Position;
import de.velravik.android.maptripapi.Projection;
import de.velravik.android.maptripapi.Waypoint;
import de.velravik.maptrip.apihelper.PositionHelper;
import de.velravik.maptrip.enums.ActivityName;
import de.velravik.maptripapplib.R;
import de.velravik.resource.ResourceManager;
import de.velravik.util.Globals;
import de.velravik.util.Statistics;
import de.velravik.util.Util;

import java.util.Locale;

/**
 * Destination by coordinates: latitude and longitude in WGS84 decimal degrees (prefilled with
 * the own position) become a waypoint handed on to the map, the itinerary or the favourites.
 */
public class CoordinateActivity extends AppActivity {

	/**
	 * Read only when OK is pressed, so the user's edits until then count.
	 */
	private EditText latitude;
	private EditText longitude;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		if (!Util.checkApiValid(this)) {
			return;
		}
		setContentView(R.layout.coordinate_view);
		int color = ResourceManager.Instance().getActivityBackgroundColorRes();
		if (color != -1)
			getWindow().getDecorView().setBackgroundColor(color);
		setLogo(ActivityName.COORDINATES);
		setTitle(getString(R.string.menu_coordinate));

		latitude = (EditText) findViewById(R.id.coordinate_latitude);
		longitude = (EditText) findViewById(R.id.coordinate_longitude);
		Position own = PositionHelper.getCurrentGpsPositionWgsProj();
		// A non-null icicle means the activity was recreated and the EditTexts restore their own
		// text, which this prefill would otherwise overwrite.
		if (own != null && icicle == null) {
			// Locale.US keeps a decimal point, e.g. 52.520008, whatever the device locale; six
			// decimals come to about a tenth of a metre.
			latitude.setText(String.format(Locale.US, "%.6f", own.getLatitude()));
			longitude.setText(String.format(Locale.US, "%.6f", own.getLongitude()));
		}
		findViewById(R.id.coordinate_button_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both fields are parsed before the check, so each invalid field gets its own
				// error mark.
				Double lat = parse(latitude, 90);
				Double lon = parse(longitude, 180);
				if (lat != null && lon != null) {
					handOn(lat, lon);
				}
			}
		});
	}

	/**
	 * @return the degrees of the field, or null (and an error on the field) when it is no number
	 *         within +-max
	 */
	private Double parse(EditText field, double max) {
		try {
			// A comma counts as the decimal separator, so "52,5" gives 52.5. A latitude of "95"
			// fails the range check and "abc" throws; both end in the field error.
			double value = Double.parseDouble(field.getText().toString().trim().replace(',', '.'));
			if (Math.abs(value) <= max) {
				return value;
			}
		} catch (NumberFormatException e) {
		}
		field.setError(getString(R.string.coordinate_invalid));
		return null;
	}

	/**
	 * Common hand-back of the destination screens.
	 */
	private void handOn(double lat, double lon) {
		Waypoint wpt = new Waypoint();
		// The engine gets the position in its internal projection; WGS84 stays only in the name.
		wpt.setPosition(Projection.WGS84ToInternalCoordinates(Position.createWGS84Position(lat, lon)));
		// With no address, the name is the coordinates themselves, e.g. "52.520008, 13.404954".
		wpt.setName(String.format(Locale.US, "%.6f, %.6f", lat, lon));

		Intent intent;
		// Favourites come first, then the itinerary, otherwise the map.
		if (Globals.ADD_NEW_FAVORITE) {
			intent = new Intent(this, FavoritesSaveActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		} else if (Globals.ADD_NEW_STOPOVER) {
			intent = new Intent(this, ItineraryActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		} else {
			intent = new Intent(this, MaptripApplication.getMapActivity());
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		intent.putExtra("waypoint", wpt);
		startActivity(intent);
	}

	@Override
	public void onResume() {
		Statistics.Instance().trackActivity("Coordinate");
		super.onResume();
	}

	@Override
	protected void onStop() {
		Statistics.Instance().onStop();
		super.onStop();
	}
}
