package de.velravik.maptrip.access;

import android.content.Context;

import de.velravik.maptripapplib.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Abstract class for one Profile attribute (Incline./Ramp..).
 * 
 */
public abstract class AccessProfileAttribute {

	private final int NOT_RELEVANT_INDEX = 0;

	/**
	 * Constructor for the abstract Class AccessProfileAttribute.
	 * 
	 * @param valuesArray
	 *            String array with the values for this attribute. This must
	 *            start with the NOT_RELEVANT value.
	 */
	public AccessProfileAttribute(String[] valuesArray) {
		// The array is copied into a new list, so later changes to the caller's array do not reach
		// this attribute; an empty array throws here because index 0 is read.
		mPossibleValues = new ArrayList<String>(Arrays.asList(valuesArray));
		// A new attribute always starts at the first value, which callers must supply as the
		// not-relevant entry.
		mCurrentValue = mPossibleValues.get(NOT_RELEVANT_INDEX);
	}

	private String mCurrentValue = "";

	protected abstract String getDisplayValuePrefix(final Context c);

	protected abstract String getUnit();

	protected List<String> mPossibleValues;

	public String getCurrentValue() {
		return mCurrentValue;
	}

	public List<String> getPossibleValuesWitUnit(final Context c) {
		final List<String> result = new ArrayList<String>();
		for (final String mPossibleValue : mPossibleValues) {
			result.add(valueToText(mPossibleValue, c));
		}
		return result;
	}

	/**
	 * Returns a String representation of a value for an attribute.
	 * 
	 * @param value
	 *            Value to convert.
	 * @param c
	 *            Context.
	 * @return String representation of a value for an attribute.
	 */
	public String valueToText(final String value, final Context c) {
		// The literal "-1" is shown as the localized not-relevant text; any other value becomes
		// prefix, value and unit, e.g. "< 6 %".
		return value.compareTo("-1") == 0 ? c.getString(R.string.not_relevant) : getDisplayValuePrefix(c) + " " + value
				+ " " + getUnit();
	}

	/**
	 * Returns a String representation of the current value for an attribute.
	 * 
	 * @param c
	 *            Context.
	 * @return String representation of the current value.
	 */
	public String currentValueToText(final Context c) {
		return valueToText(mCurrentValue, c);
	}

	/**
	 * Sets the current value by index.
	 * 
	 * @param i
	 *            Index of the new current Value.
	 */
	public void setCurrentValueByIndex(final int i) {
		// No range check: an index outside the list throws IndexOutOfBoundsException.
		mCurrentValue = mPossibleValues.get(i);
	}

	/**
	 * Sets the new current value.
	 * 
	 * @param onlyValue
	 *            New current value.
	 */
	public void setCurrentValue(final String onlyValue) {
		// Values not in the list are ignored silently, so the current value always stays one of
		// the possible values.
		if (!mPossibleValues.contains(onlyValue)) {
			return;
		}
		mCurrentValue = onlyValue;

	}

	/**
	 * Returns the current Not-Relevant value.
	 * 
	 * @return Not-Relevant value. This should be always the first value in the
	 *         list.
	 */
	public String getNotRelevantValue() {
		return mPossibleValues.get(NOT_RELEVANT_INDEX);
	}

	/**
	 * Returns true if the current value is the DIN value.
	 * 
	 * @return True if the current value is the DIN value.
	 */
	public boolean isDinValue() {
		// Compares by exact string content, so "06" and "6" do not match.
		return mCurrentValue.compareTo(getDinValue()) == 0;
	}

	/**
	 * Returns the DIN Value.
	 * 
	 * @return DIN Value.
	 */
	public abstract String getDinValue();

}
