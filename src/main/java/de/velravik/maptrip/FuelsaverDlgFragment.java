/*
 * Dialog that shows how much a litre saved at a fuel station and records the total saving. The
 * caller sets the four fields through the setters before showing it. onSaveInstanceState and
 * onCreate carry them across a recreation, and onViewCreated builds the message from them. OK
 * parses the litres entered, adds the rounded saving to the statistics and dismisses the dialog.
 */
package de.velravik.maptrip;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import de.velravik.maptrip.apihelper.WaypointCleverTanken;
import de.velravik.maptrip.enums.Fueltype;
import de.velravik.maptrip.statistics.MaptripStatisticsManager;
import de.velravik.maptrip.statistics.MaptripStatsType;
import de.velravik.maptripapplib.R;
import de.velravik.util.Constants;
import de.velravik.util.Statistics;

/**
 * Shown on reaching the cheaper fuel station: what a litre saved against the average price of the
 * other stations. The litres entered add the saving to the FUELSAVE_EURO statistic; closing it
 * (dialog id 10001) lets the map continue the route.
 */
public class FuelsaverDlgFragment extends AppDialogFragment {

	/**
	 * Passed to the message multiplied by 100, e.g. 0.05 becomes 5.0, and multiplied by the litres
	 * for the statistic.
	 */
	private double savingPerLiter = 0.0;
	private double originalPricePerLiter = 0.0;
	/**
	 * Text of the fuel type, mapped to a Fueltype in onViewCreated.
	 */
	private String fueltype = "";
	private String fuelstationBrand = "";

	public void setSavingPerLiter(double saving) {
		savingPerLiter = saving;
	}

	public void setOriginalPricePerLiter(double price) {
		originalPricePerLiter = price;
	}

	public void setFueltype(String type) {
		fueltype = type;
	}

	public void setFuelsationBrand(String brand) {
		fuelstationBrand = brand;
	}

	@Override
	public int getDialogId() {
		return Constants.DIALOG_FRAGMENT_FUELSAVER;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the values set by the setters, which a recreated fragment would otherwise lose.
		if (savedInstanceState != null) {
			savingPerLiter = savedInstanceState.getDouble("saving");
			originalPricePerLiter = savedInstanceState.getDouble("originalprice");
			fueltype = savedInstanceState.getString("fueltype");
			fuelstationBrand = savedInstanceState.getString("brand");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putDouble("saving", savingPerLiter);
		outState.putDouble("originalprice", originalPricePerLiter);
		outState.putString("fueltype", fueltype);
		outState.putString("brand", fuelstationBrand);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fuelsaver_view, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Statistics.Instance().trackActivity("Fuelsaver");

		// the fuel type comes as Fueltype.toString (the enum name but "LKW-Diesel", "Premium-Diesel");
		// show its display name
		String fuelName = fueltype;
		// Hyphens are removed before the lookup, so "LKW-Diesel" becomes "LKWDiesel"; a null or
		// unknown type keeps the raw string as the display name.
		Fueltype type = fueltype == null ? null : WaypointCleverTanken.StringToFueltype(fueltype.replace("-", ""));
		String[] names = getResources().getStringArray(R.array.fueltype_array);
		// The display names are indexed by enum ordinal, so the array order must match Fueltype;
		// an ordinal past the end of the array keeps the raw text.
		if (type != null && type.ordinal() < names.length)
			fuelName = names[type.ordinal()];
		// An empty or missing brand falls back to the generic fuel station text.
		String brand = fuelstationBrand == null || fuelstationBrand.isEmpty() ? getString(R.string.horizont_poi_fuelstation) : fuelstationBrand;
		((TextView) findViewById(R.id.fuelsaver_text)).setText(
				getString(R.string.fuelsaver_message, brand, savingPerLiter * 100, fuelName, originalPricePerLiter));

		findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addSaving();
				// Any exception from dismiss is ignored, so a failed dismiss does not crash the OK
				// click.
				try {
					dismiss();
				} catch (Exception e) {
				}
			}
		});
	}

	private void addSaving() {
		// Empty or unparsable input leaves 0 litres, so nothing is added.
		double litres = 0;
		try {
			litres = Double.parseDouble(((EditText) findViewById(R.id.fuelsaver_litres)).getText().toString().replace(',', '.'));
		} catch (NumberFormatException e) {
			// nothing entered
		}
		// Rounded to whole units: 40 litres at 0.05 gives 2.0, counted as 2, while 5 litres gives
		// 0.25, which rounds to 0 and counts nothing; negative results are skipped too.
		long euro = Math.round(litres * savingPerLiter);
		if (euro > 0)
			MaptripStatisticsManager.Instance().inc(MaptripStatsType.FUELSAVE_EURO, (int) euro);
	}
}
