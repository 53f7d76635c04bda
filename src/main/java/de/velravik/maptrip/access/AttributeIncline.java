package de.velravik.maptrip.access;

import android.content.Context;

import de.velravik.maptripapplib.R;

/**
 * Incline.
 * 
 */
public class AttributeIncline extends AccessProfileAttribute {

	/**
	 * Constructor of AttributeIncline.
	 * 
	 * @param valuesArray
	 *            String array with the values for this attribute.
	 */
	public AttributeIncline(final String[] valuesArray) {
		super(valuesArray);
	}

	@Override
	public String getDinValue() {
		// The DIN value is the second entry, right after the not-relevant value; a list of fewer
		// than two entries throws here.
		return mPossibleValues.get(1);
	}

	@Override
	protected String getUnit() {
		return "%";
	}

	@Override
	protected String getDisplayValuePrefix(final Context c) {
		return c.getString(R.string.less);
	}

}
