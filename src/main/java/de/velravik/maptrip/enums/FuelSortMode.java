package de.velravik.maptrip.enums;

import android.content.Context;

import de.velravik.maptripapplib.R;
import de.velravik.settings.AppSettingsManager;

/**
 * List of sorting fuel results type.
 *
 */
public enum FuelSortMode
{
	PRICE(0),
	NAME(1),
	DISTANCE(2);
	
	private final int intVal;
	public int getIntVal()
	{
		return this.intVal;
	}
	
	private FuelSortMode(int intVal)
	{
		this.intVal = intVal;
	}
	
	/**
	 * Any unknown number falls back to DISTANCE instead of null, so a stored value outside 0..2
	 * never leaves callers without a mode.
	 */
	public static FuelSortMode getByInt(int x)
	{
		for (FuelSortMode mode : FuelSortMode.values())
		{
			if (x == mode.getIntVal())
				return mode;
		}
		
		return DISTANCE;
	}
	
	/**
	 * Retrieve the label of FuelSortMode enum. Every mode displays another label:
	 * the currency for PRICE, an A-Z label for NAME and the distance unit otherwise.
	 *
	 * @param val
	 *            The option of FuelSortMode enum
	 * @param c
	 *            The context.
	 * @return A string label.
	 */
	public static String getString(FuelSortMode val, Context c)
	{
		// PRICE shows the currency and NAME shows an A-Z label. Every other mode, which today
		// means only DISTANCE, shows "km" or "miles" depending on the unit setting. A null val
		// also lands in that last branch.
		return val == PRICE ? c.getString(R.string.currency) : 
					val == NAME 
						? c.getString(R.string.a_to_z) 
							: (AppSettingsManager.Instance().isUnitSystemMeters() ? "km" : "miles");
	}
}
