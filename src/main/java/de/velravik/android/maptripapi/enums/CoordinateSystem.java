/*
 * Pairs seven coordinate system constants with the consecutive codes 0 to 6; getByInt converts a
 * code back.
 */
package de.velravik.android.maptripapi.enums;

public enum CoordinateSystem {
	LCC_EUROPE (0),
	
	WGS84 (1),
	
	MERCATOR (2),
	
	BING_PIXEL (3),
	
	MERCATOR_FIXED_POINT (4),
	
	LCC_EUROPE_FIXED_POINT (5),
	
	UTM32 (6);

	private final int intVal;
	
	private CoordinateSystem (int value) {
		intVal = value;
	}

	public int getIntVal () {
		return intVal;
	}

	/**
	 * An unknown code such as 7 returns null instead of throwing, unlike the built-in valueOf by
	 * name.
	 */
	public static CoordinateSystem getByInt (int intVal) {
		for (CoordinateSystem v : values ()) {
			if (intVal == v.getIntVal()) {
				return v;
			}
		}
		return null;
	}
}
