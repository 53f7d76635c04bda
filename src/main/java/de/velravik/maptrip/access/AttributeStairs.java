package de.velravik.maptrip.access;

import android.content.Context;

import de.velravik.maptripapplib.R;

/**
 * Stairs .
 * 
 */
public class AttributeStairs extends AccessProfileAttribute {

	/**
	 * Constructor of AttributeStairs.
	 * 
	 * @param valuesArray
	 *            String array with the values for this attribute.
	 */
	public AttributeStairs(final String[] valuesArray) {
		super(valuesArray);
	}

	@Override
	public String getDinValue() {
		// The DIN value is the second entry, right after the not-relevant value; fewer than two
		// entries throws.
		return mPossibleValues.get(1);
	}

	@Override
	protected String getUnit() {
		return "cm";
	}

	@Override
	protected String getDisplayValuePrefix(final Context c) {
		return c.getString(R.string.less);
	}

}
