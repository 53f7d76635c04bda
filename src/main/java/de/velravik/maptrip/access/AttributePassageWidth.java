package de.velravik.maptrip.access;

import android.content.Context;

import de.velravik.maptripapplib.R;

/**
 * Passage width.
 *
 */
public class AttributePassageWidth extends AccessProfileAttribute {

    /**
     * Constructor of AttributePassageWidth.
     *
     * @param valuesArray String array with the values for this attribute.
     */
    public AttributePassageWidth(final String[] valuesArray) {
        super(valuesArray);

    }

    @Override
    public String getDinValue() {
        // For passage width the DIN value is the last, largest listed width; with one entry this
        // returns the not-relevant value.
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
