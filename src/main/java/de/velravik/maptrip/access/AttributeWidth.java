package de.velravik.maptrip.access;

import android.content.Context;

import de.velravik.maptripapplib.R;

/**
 * Width in cm.
 * 
 */
public class AttributeWidth extends AccessProfileAttribute {

	/**
	 * Constructor of AttributeWidth.
	 * 
	 * @param valuesArray
	 *            String array with the values for this attribute.
	 */
	public AttributeWidth(final String[] valuesArray) {
		super(valuesArray);
	}

	@Override
	public String getDinValue() {
		// For width the DIN value is the last entry of the list; with a single entry this returns
		// the not-relevant value.
		return mPossibleValues.get(mPossibleValues.size() - 1);
	}

	@Override
	public String getUnit() {
		return "cm";
	}

	@Override
	protected String getDisplayValuePrefix(final Context c) {
		return c.getString(R.string.greater);
	}

}
