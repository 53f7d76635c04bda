package de.velravik.maptrip.access;

import android.content.Context;

import de.velravik.maptripapplib.R;

/**
 * Pavement type.
 * 
 */
public class AttributePavement extends AccessProfileAttribute {

	/**
	 * Constructor for AttributePavement.
	 * 
	 * @param valuesArray
	 *            String array with the values for this attribute.
	 */
	public AttributePavement(final String[] valuesArray) {
		super(valuesArray);
	}

	@Override
	public String getDinValue() {
		// The DIN value is the second entry, after the not-relevant value at index 0.
		return mPossibleValues.get(1);
	}

	@Override
	protected String getUnit() {
		// Empty unit, so the displayed text ends with a trailing space.
		return "";
	}

	@Override
	protected String getDisplayValuePrefix(final Context c) {
		return c.getString(R.string.class_);
	}

}
