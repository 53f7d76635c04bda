package de.velravik.maptrip.enums;

import android.content.Context;

import de.velravik.maptripapplib.R;

/**
 * enum class defines prepark seetings. It can be ALL or FREE_ONLY
 * 
 *
 */
public enum PreparkSortMode
{
	FREE_ONLY(0),
	ALL(1);
	
	private final int intVal;
	public int getIntVal()
	{
		return this.intVal;
	}
	
	private PreparkSortMode(int intVal)
	{
		this.intVal = intVal;
	}
	
	/**
	 * 
	 * @param x
	 * @return one of the PreparkSortMode
	 */
	public static PreparkSortMode getByInt(int x)
	{
		// An unknown number falls back to ALL instead of null.
		for (PreparkSortMode mode : PreparkSortMode.values())
		{
			if (x == mode.getIntVal())
				return mode;
		}
		
		return ALL;
	}
	
	/**
	 * 
	 * @param val the Prepark Sort Mode
	 * @param c
	 * @return localized description of the Prepark Sort Mode
	 */
	public static String getString(PreparkSortMode val, Context c)
	{
		// A null val yields an empty string rather than a label.
		return val == ALL ? c.getString(R.string.all) : (val == FREE_ONLY ? c.getString(R.string.poi_free_lots) : "");
	}
}
